// Stand-in for the Google sign-in credential provider (Play services, not runnable here): a
// Credential Manager provider that signs in one local account, or answers "no account" when the
// system property `pelrotia.signin.account` is blank (default local.user@example.test).
package local.signin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class LocalGoogleAccountProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("pelrotia.signin.account", "local.user@example.test")
        if (email.isNullOrBlank()) {
            executor.execute { callback.onError(NoCredentialException("no Google account on this device")) }
            return
        }
        // An ID token shaped like Google's (header.claims.signature) whose claims the app reads
        // unverified; only the licence server could verify it, and the local one refuses anyway.
        val claims = JSONObject()
            .put("email", email)
            .put("exp", System.currentTimeMillis() / 1000 + 3600)
        val idToken = "h." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(claims.toString().toByteArray()) + ".s"
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("the local account stand-in stores nothing")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

/** The manifest entry whose meta-data names [LocalGoogleAccountProvider] to Credential Manager. */
class LocalGoogleAccountProviderHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
