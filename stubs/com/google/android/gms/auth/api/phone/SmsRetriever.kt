// Stand-in for the SMS Retriever client of Google Play Services, the phone's service that reads
// incoming SMS and can't run here. Starting always succeeds; whoever plays Play Services then
// broadcasts SMS_RETRIEVED_ACTION, sent with SEND_PERMISSION.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
  const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
  const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
  const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
  const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"
  const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

  fun getClient(context: Context) = SmsRetrieverClient()
}

class SmsRetrieverClient {
  fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)

  /**
   * Here the sender number is ignored and every start succeeds at once, whereas Play Services
   * limits consent to that sender and can fail a start.
   */
  fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> = Tasks.forResult(null)
}
