// Stand-in for androidx.credentials' public-key DOM exceptions, which no registry here serves: a
// passkey ceremony's failure with its WebAuthn [domError].
package androidx.credentials.exceptions.publickeycredential

import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.domerrors.DomError

/**
 * Unlike androidx.credentials, this stub exposes no type.
 */
class CreatePublicKeyCredentialDomException(val domError: DomError, message: String? = null) :
    CreateCredentialException(message)

class GetPublicKeyCredentialDomException(val domError: DomError, message: String? = null) :
    GetCredentialException(message)
