package expo.smsretriever

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

/**
 * Android OTP auto-read via Google Play Services, two ways, both inline (the awaited promise
 * resolves with the message instead of fire-and-forget events):
 *  - SMS Retriever: auto-reads the code from a message that carries the app's signature hash.
 *  - SMS User Consent: shows a consent dialog and reads the message once the user allows it,
 *    so no app signature hash is needed in the message.
 */
class SmsRetrieverModule : Module() {
  private var retrieverReceiver: BroadcastReceiver? = null
  private var consentReceiver: BroadcastReceiver? = null
  // Promise of the in-flight retriever call, resolved with null by stopSmsRetriever or a new call.
  private var retrieverPromise: Promise? = null
  // Promise of the in-flight consent session, resolved when the user approves/cancels the dialog
  // in onActivityResult, rejected on timeout, or resolved with null by stopSmsUserConsent or a new
  // session.
  private var consentPromise: Promise? = null

  private fun collectAppSignatures(context: Context): List<String> {
    val hashes = mutableListOf<String>()
    try {
      val packageName = context.packageName
      val pm = context.packageManager
      // On API 28 and above, signing certificates are read through signingInfo; older versions use
      // the deprecated GET_SIGNATURES flag.
      val signatures: Array<Signature>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val pkg = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
          pkg.signingInfo?.apkContentsSigners
        } else {
          @Suppress("DEPRECATION")
          pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }
      Log.d("SmsAppHash", "packageName=$packageName signatureCount=${signatures?.size ?: -1}")
      signatures?.forEach { signature ->
        val hash = computeAppHash(packageName, signature.toCharsString())
        Log.d("SmsAppHash", "computed hash=$hash")
        if (hash != null) hashes.add(hash)
      }
    } catch (e: Exception) {
      Log.e("SmsAppHash", "getAppSignatures failed", e)
    }
    return hashes
  }

  private fun computeAppHash(packageName: String, signature: String): String? {
    // The hashed input is the package name, one space, then the signature's character string; any
    // change to this format yields a different hash.
    val appInfo = "$packageName $signature"
    return try {
      val hasher = MessageDigest.getInstance("SHA-256")
      val hashSignature = hasher.digest(appInfo.toByteArray(Charsets.UTF_8))
      // Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters with no padding;
      // substring(0, 11) keeps the first 11 as the app hash.
      val base64Hash = Base64.encodeToString(hashSignature.copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP)
      base64Hash.substring(0, 11)
    } catch (_: Exception) {
      null
    }
  }

  private fun unregisterConsentReceiver(context: Context) {
    consentReceiver?.let {
      // Unregistering twice is harmless because the IllegalArgumentException is swallowed.
      try { context.unregisterReceiver(it) } catch (_: IllegalArgumentException) { /* not registered */ }
    }
    consentReceiver = null
  }

  private fun unregisterRetrieverReceiver(context: Context) {
    retrieverReceiver?.let {
      try { context.unregisterReceiver(it) } catch (_: IllegalArgumentException) { /* already unregistered */ }
    }
    retrieverReceiver = null
  }

  override fun definition() = ModuleDefinition {
    Name("SmsRetriever")

    // Resolves with the message body (containing the OTP) if the SMS arrives in time, with null if
    // stopped or started again first, else rejects.
    AsyncFunction("startSmsRetriever") { promise: Promise ->
      val context = appContext.reactContext ?: return@AsyncFunction promise.reject(Exceptions.ReactContextLost())

      // This drops any receiver left from an earlier call, so at most one retriever receiver is
      // registered.
      unregisterRetrieverReceiver(context)
      retrieverPromise?.resolve(null)
      retrieverPromise = promise

      val client = SmsRetriever.getClient(context)
      val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)

      client.startSmsRetriever()
        .addOnSuccessListener {
          // The receiver is only created and registered after Play Services confirms the retriever
          // started, and only if no later call or stop has settled this promise meanwhile.
          if (retrieverPromise !== promise) return@addOnSuccessListener
          retrieverReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
              if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
              val extras = intent.extras ?: return
              val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
              // Status codes other than SUCCESS and TIMEOUT are ignored, and the receiver stays
              // registered.
              when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                  val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                  // Unregistering before resolving stops a later broadcast from reaching this
                  // already settled promise.
                  unregisterRetrieverReceiver(context)
                  retrieverPromise = null
                  promise.resolve(message)
                }
                CommonStatusCodes.TIMEOUT -> {
                  unregisterRetrieverReceiver(context)
                  retrieverPromise = null
                  promise.reject("ERR_SMS_RETRIEVER_TIMEOUT", "Timed out waiting for the OTP SMS", null)
                }
              }
            }
          }
          // Only Play Services may deliver the broadcast, so other apps can't spoof it.
          ContextCompat.registerReceiver(
            context, retrieverReceiver, filter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED
          )
        }
        .addOnFailureListener { e ->
          if (retrieverPromise !== promise) return@addOnFailureListener
          retrieverPromise = null
          promise.reject("ERR_SMS_RETRIEVER_START", "SMS Retriever failed to start: ${e.message}", null)
        }
    }

    AsyncFunction("stopSmsRetriever") {
      appContext.reactContext?.let { unregisterRetrieverReceiver(it) }
      retrieverPromise?.resolve(null)
      retrieverPromise = null
    }

    // Resolves with the message body (taken from the consent result's EXTRA_SMS_MESSAGE).
    // The consent dialog is shown from the current foreground Activity; the user picks the OTP and
    // taps Allow, and we complete in onActivityResult below.
    AsyncFunction("startSmsUserConsent") { promise: Promise ->
      val context = appContext.reactContext ?: return@AsyncFunction promise.reject(Exceptions.ReactContextLost())
      val activity = appContext.currentActivity
        ?: return@AsyncFunction promise.reject(
          "ERR_SMS_CONSENT_NO_ACTIVITY",
          "No foreground activity to show the consent dialog on",
          null
        )

      unregisterConsentReceiver(context)
      consentPromise?.resolve(null)
      // This is stored before the async start so onActivityResult can find it once the dialog
      // closes.
      consentPromise = promise

      val client = SmsRetriever.getClient(context)
      val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)

      client.startSmsUserConsent(null)
        .addOnSuccessListener {
          // A later session or stopSmsUserConsent has settled this promise already: no receiver.
          if (consentPromise !== promise) return@addOnSuccessListener
          consentReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
              if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
              val extras = intent.extras ?: return
              val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
              when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                  // If the broadcast carries no consent Intent, nothing happens and the promise
                  // stays pending.
                  val consentIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                  if (consentIntent != null) {
                    try {
                      // Keep the receiver alive until the dialog resolves — onActivityResult
                      // unregisters it via unregisterConsentReceiver.
                      activity.startActivityForResult(consentIntent, CONSENT_REQUEST_CODE)
                    } catch (e: Exception) {
                      unregisterConsentReceiver(context)
                      consentPromise = null
                      promise.reject("ERR_SMS_CONSENT_LAUNCH", "Could not show the consent dialog: ${e.message}", null)
                    }
                  }
                }
                CommonStatusCodes.TIMEOUT -> {
                  unregisterConsentReceiver(context)
                  consentPromise = null
                  promise.reject("ERR_SMS_CONSENT_TIMEOUT", "Timed out waiting for the OTP SMS", null)
                }
              }
            }
          }
          // Only Play Services may deliver the broadcast, so other apps can't inject a consent intent.
          ContextCompat.registerReceiver(
            context, consentReceiver, filter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED
          )
        }
        .addOnFailureListener { e ->
          if (consentPromise !== promise) return@addOnFailureListener
          consentPromise = null
          promise.reject("ERR_SMS_CONSENT_START", "SMS User Consent failed to start: ${e.message}", null)
        }
    }

    AsyncFunction("stopSmsUserConsent") {
      appContext.reactContext?.let { unregisterConsentReceiver(it) }
      consentPromise?.resolve(null)
      consentPromise = null
    }

    // Complete the consent promise once the user approves (RESULT_OK with the message in data) or
    // cancels the consent dialog.
    OnActivityResult { _, (requestCode, resultCode, data) ->
      if (requestCode != CONSENT_REQUEST_CODE) return@OnActivityResult
      // Results with no session waiting are ignored, and clearing consentPromise before settling
      // means each consent promise completes at most once.
      val promise = consentPromise ?: return@OnActivityResult
      consentPromise = null
      appContext.reactContext?.let { unregisterConsentReceiver(it) }
      if (resultCode == Activity.RESULT_OK) {
        // This can still be null if the result Intent carries no message extra.
        promise.resolve(data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
      } else {
        // A cancelled or declined dialog resolves with null instead of rejecting, so callers check
        // for null to tell it apart from a message.
        promise.resolve(null)
      }
    }

    // Returns the app's signature hash(es) — needed to build an SMS Retriever message.
    Function("getAppSignatures") {
      // With no react context this returns an empty list instead of throwing.
      appContext.reactContext?.let { collectAppSignatures(it) } ?: emptyList<String>()
    }
  }

  companion object {
    /**
     * This must not match another request code used by the host activity, or its results would be
     * taken for consent results.
     */
    private const val CONSENT_REQUEST_CODE = 91011
  }
}
