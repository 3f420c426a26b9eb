// Stand-in for androidx.credentials' restore-credential DOM exception, which no registry here
// serves: a failed restore-credential creation with its WebAuthn [domError].
package androidx.credentials.exceptions.restorecredential

import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.domerrors.DomError

class CreateRestoreCredentialDomException(val domError: DomError, message: String? = null) :
    CreateCredentialException(message)
