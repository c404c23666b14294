/*
 * Abstract holder of a byte array whose subclasses supply their empty bytes.
 */
package app.bytes;

abstract class ByteSource {
    private final byte[] bytes;

    ByteSource(byte[] bytes){this.bytes = bytes;}

    protected abstract byte[] emptyBytes();

}
