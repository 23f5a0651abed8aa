package com.zalsavel.android.auth.tasks

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.AuthData

/**
 * The result of a login whose task this process no longer holds (the app was restarted while the
 * user was in the browser), delivered when the redirect arrives.
 */
class RestoredAuthTaskResultInfo(val taskId: String, val result: Result<AuthData>)
