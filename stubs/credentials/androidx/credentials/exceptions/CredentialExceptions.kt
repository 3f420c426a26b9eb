// Stand-in for the exception types of androidx.credentials, which no registry here serves: only what
// this SDK reads of them, so that its error reporting compiles and can be tried.
package androidx.credentials.exceptions

/** A failure of a create-credential request. */
abstract class CreateCredentialException(message: String? = null) : Exception(message)

/** A failure of a get-credential request. */
abstract class GetCredentialException(message: String? = null) : Exception(message)

/** A create failure of a provider-defined [type]. */
class CreateCredentialCustomException(val type: String, message: String? = null) :
    CreateCredentialException(message)

/** A get failure of a provider-defined [type]. */
class GetCredentialCustomException(val type: String, message: String? = null) :
    GetCredentialException(message)
