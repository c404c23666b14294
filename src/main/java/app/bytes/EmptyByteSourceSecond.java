/*
 * A ByteSource over the given bytes, whose emptyBytes encodes an empty string as ISO-8859-1 on
 * each call.
 */
package app.bytes;

import java.nio.charset.StandardCharsets;

final class EmptyByteSourceSecond extends ByteSource {
    EmptyByteSourceSecond(byte[] bytes){super(bytes);}
    @Override
    protected final byte[] emptyBytes() {
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }

}
