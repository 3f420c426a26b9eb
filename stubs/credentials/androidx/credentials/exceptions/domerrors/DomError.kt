// Stand-in for androidx.credentials' DomError, which no registry here serves: the WebAuthn DOM error
// name ([type], e.g. "NotAllowedError") that the credential exceptions carry.
package androidx.credentials.exceptions.domerrors

open class DomError(val type: String)
