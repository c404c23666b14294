/*
 * Runs the SMS retriever module on Robolectric, with Host standing in for both the module host and
 * the SMS service, then prints how each call came out. Host builds an application and a resumed
 * activity, and installs a signing certificate for the app's package. It also keeps the module's
 * definition. call looks a name up among plain functions first, then among async functions, which
 * get a RecordedPromise and a looper drain; an unknown name throws from getValue. Calls must come
 * before deliverSms, and deliverSms before answerConsent, since the module reacts only while it is
 * waiting.
 */
package expo.smsretriever

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * The start: plays Expo's part (creates the module and calls its functions by name) and Play
 * Services' (broadcasts the SMS, shows the consent dialog and answers it as the user), on Robolectric.
 *   mvn -q test -Dtest=SmsRetrieverExample -Dcalls=startSmsRetriever -Dsms="Your code is 123456"
 * -Dcalls: functions to call in order (comma-separated); -Dsms: the SMS (none: a TIMEOUT);
 * -Dallow=false: deny the consent dialog; -Dsignature: the app's signing certificate in hex.
 */
@RunWith(RobolectricTestRunner::class)
class SmsRetrieverExample {
  @Test
  fun run() {
    val host = Host(System.getProperty("signature", "3082010a0282010100c0ffee"))
    // map is eager, so every call is made here before any SMS arrives; the promises are printed
    // only at the end, once they have had the chance to settle.
    val results = System.getProperty("calls", "getAppSignatures").split(",").map { it.trim() to host.call(it.trim()) }
    // An unset sms property gives null, which deliverSms turns into a TIMEOUT status with no
    // message.
    host.deliverSms(System.getProperty("sms"))
    // Only the exact text false denies; an unset property allows.
    host.answerConsent(System.getProperty("allow") != "false")
    results.forEach { (name, result) -> println("$name: $result") }
  }
}

/** What a promise settled with, as the host would pass it to JavaScript. */
class RecordedPromise : Promise {
  /**
   * Each resolve or reject overwrites this text, so it shows the last settle, and pending until
   * the first.
   */
  private var outcome = "pending"

  override fun resolve(value: Any?) { outcome = "resolved with $value" }

  /**
   * The cause is dropped; only code and message reach the text.
   */
  override fun reject(code: String, message: String?, cause: Throwable?) { outcome = "rejected with $code: $message" }

  override fun toString() = outcome
}

/**
 * Setting withContext or withActivity to false leaves the matching AppContext slot null, which
 * reaches the module's no-context and no-activity paths.
 */
class Host(signature: String = "00", withContext: Boolean = true, withActivity: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * appContext is set inside also, before definition() runs, because Module's appContext is
   * lateinit and the definition block runs as soon as it is built.
   */
  val definition = SmsRetrieverModule().also {
    it.appContext = AppContext(app.takeIf { withContext }, activity.takeIf { withActivity })
  }.definition()

  init {
    // SigningInfo has no public constructor, so Robolectric creates it and its shadow takes the
    // certificate, which Signature reads from the hex text.
    val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
    shadowOf(signingInfo).setSignatures(arrayOf(Signature(signature)))
    // This is stored on the package manager's record for this app, so lookups of the app's own
    // signing info yield this certificate.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
  }

  /** A Function's return value, or the promise handed to an AsyncFunction. */
  fun call(name: String): Any? = definition.functions[name]?.let { "returned ${it()}" }
    ?: RecordedPromise().also { definition.asyncFunctions.getValue(name)(it); idle() }

  /** As Play Services: the SMS, with its message and a consent dialog for it; with none, a TIMEOUT. */
  fun deliverSms(sms: String?, status: Int = if (sms == null) CommonStatusCodes.TIMEOUT else CommonStatusCodes.SUCCESS) {
    // The default status is TIMEOUT with no SMS and SUCCESS otherwise; a caller may pass another
    // code alongside a message, as in deliverSms("early", INTERNAL_ERROR).
    val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
    if (sms != null) {
      // The consent intent carries the message, so an allowed answer copies it into the result
      // data.
      intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms)
        .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))
    }
    app.sendBroadcast(intent, SmsRetriever.SEND_PERMISSION)
    // The broadcast is queued on the main looper; idling runs the receivers before this returns.
    idle()
  }

  /** As the user, if the module showed the consent dialog: Allow returns the message, Deny nothing. */
  fun answerConsent(allow: Boolean, requestCode: Int? = null) {
    // Taking the next activity started for result consumes it; if the module started none, the
    // answer is skipped.
    val dialog = shadowOf(activity).nextStartedActivityForResult ?: return
    val data = if (allow) Intent().putExtras(dialog.intent) else null
    val resultCode = if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED
    // A given requestCode replaces the dialog's, so a test can send a result the module did not
    // ask for.
    definition.onActivityResult(activity, OnActivityResultPayload(requestCode ?: dialog.requestCode, resultCode, data))
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
