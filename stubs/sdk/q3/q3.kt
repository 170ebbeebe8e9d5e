// Stand-in for the FIDO client's error codes and resident key options, under the package name the SDK gives them.
package q3

enum class ErrorCodeType { ABORT_ERR, NOT_ALLOWED_ERR, TIMEOUT_ERR }

enum class ResidentKeyOption { RESIDENT_KEY_DISCOURAGED }
