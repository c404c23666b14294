/*
 * Checks each module function through Host and reads the outcomes from RecordedPromise text, so
 * exact codes and messages are pinned. Every test builds fresh Hosts, so no waiting retriever or
 * dialog carries over between checks. Most follow one order: start a function, deliver or time out
 * an SMS, answer any dialog, then stop. Because assertions come after the stop, they also show
 * that stopping does not overwrite an outcome that has already settled.
 */
package expo.smsretriever

import com.google.android.gms.common.api.CommonStatusCodes
import expo.modules.kotlin.exception.Exceptions
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsRetrieverModuleTest {
  @Test
  fun getAppSignaturesHashesPackageAndCertificate() {
    val host = Host("3082010a0282010100c0ffee0a")
    // Nine digest bytes are 72 bits, which Base64 writes as exactly 12 characters with no padding;
    // keeping the first 11 gives the expected hash of package name, space and certificate hex.
    val digest = MessageDigest.getInstance("SHA-256").digest("${host.app.packageName} 3082010a0282010100c0ffee0a".toByteArray())
    val expected = Base64.getEncoder().encodeToString(digest.copyOfRange(0, 9)).substring(0, 11)
    assertEquals("returned [$expected]", host.call("getAppSignatures"))
    // With no React context, the function returns an empty list instead of failing.
    assertEquals("returned []", Host(withContext = false).call("getAppSignatures"))
  }

  @Test
  fun startSmsRetrieverResolvesWithTheSms() {
    val host = Host()
    val promise = host.call("startSmsRetriever")
    host.deliverSms("Your code is 123456")
    // Stopping after the promise resolved must leave it resolved, since RecordedPromise would show
    // any later settle.
    host.call("stopSmsRetriever")
    assertEquals("resolved with Your code is 123456", promise.toString())
  }

  @Test
  fun startSmsRetrieverRejectsOnTimeoutAndWithoutContext() {
    val host = Host()
    val promise = host.call("startSmsRetriever")
    host.deliverSms(null)
    host.call("stopSmsRetriever")
    assertEquals("rejected with ERR_SMS_RETRIEVER_TIMEOUT: Timed out waiting for the OTP SMS", promise.toString())
    // Code and message come from the ReactContextLost class itself, so the expected text follows
    // it.
    val noContext = Exceptions.ReactContextLost()
    assertEquals("rejected with ${noContext.code}: ${noContext.message}", Host(withContext = false).call("startSmsRetriever").toString())
  }

  @Test
  fun startSmsRetrieverWaitsPastOtherStatuses() {
    val host = Host()
    val promise = host.call("startSmsRetriever")
    // A status other than success or timeout leaves the promise pending and the module still
    // listening, as the next delivery shows.
    host.deliverSms("early", CommonStatusCodes.INTERNAL_ERROR)
    assertEquals("pending", promise.toString())
    host.deliverSms("123456")
    assertEquals("resolved with 123456", promise.toString())
  }

  @Test
  fun startingAgainOrStoppingResolvesTheWaitingRetrieverWithNull() {
    val host = Host()
    val first = RecordedPromise()
    // This is invoked directly rather than through call, so the main looper is not idled between
    // the two starts.
    host.definition.asyncFunctions.getValue("startSmsRetriever")(first)
    val second = host.call("startSmsRetriever")
    host.call("stopSmsRetriever")
    // The SMS is delivered after both promises were settled, to show that neither takes a later
    // SMS.
    host.deliverSms("123456")
    assertEquals("resolved with null", first.toString())
    assertEquals("resolved with null", second.toString())
  }

  @Test
  fun startSmsUserConsentResolvesWithTheAllowedSmsOrNull() {
    val allowed = Host()
    val promise = allowed.call("startSmsUserConsent")
    allowed.deliverSms("Your code is 123456")
    allowed.answerConsent(allow = true)
    assertEquals("resolved with Your code is 123456", promise.toString())
    val denied = Host()
    val deniedPromise = denied.call("startSmsUserConsent")
    denied.deliverSms("Your code is 123456")
    denied.answerConsent(allow = false)
    // Denial resolves with null rather than rejecting.
    assertEquals("resolved with null", deniedPromise.toString())
  }

  @Test
  fun startSmsUserConsentRejectsWithoutActivityAndOnTimeout() {
    // Without an activity, the promise is rejected at once, before any SMS.
    assertEquals(
      "rejected with ERR_SMS_CONSENT_NO_ACTIVITY: No foreground activity to show the consent dialog on",
      Host(withActivity = false).call("startSmsUserConsent").toString()
    )
    val host = Host()
    val promise = host.call("startSmsUserConsent")
    host.deliverSms(null)
    host.call("stopSmsUserConsent")
    assertEquals("rejected with ERR_SMS_CONSENT_TIMEOUT: Timed out waiting for the OTP SMS", promise.toString())
  }

  @Test
  fun startSmsUserConsentIgnoresOtherRequestCodes() {
    val host = Host()
    val promise = host.call("startSmsUserConsent")
    host.deliverSms("123456")
    // The promise stays pending, so the module must ignore a result under request code 1; the test
    // relies on 1 differing from the module's own code.
    host.answerConsent(allow = true, requestCode = 1)
    assertEquals("pending", promise.toString())
  }

  @Test
  fun startingAgainOrStoppingResolvesTheWaitingConsentWithNullAndShowsNoDialog() {
    val host = Host()
    val first = RecordedPromise()
    host.definition.asyncFunctions.getValue("startSmsUserConsent")(first)
    val second = host.call("startSmsUserConsent")
    host.call("stopSmsUserConsent")
    host.deliverSms("123456")
    // No consent dialog was started, since both consent waits had ended before the SMS arrived.
    assertNull(shadowOf(host.activity).nextStartedActivityForResult)
    assertEquals("resolved with null", first.toString())
    assertEquals("resolved with null", second.toString())
  }
}
