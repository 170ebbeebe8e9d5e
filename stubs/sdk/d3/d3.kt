// Stand-in for the identity provider client's failure with its status, under the package name the SDK gives it.
package d3

class Status(val isCanceled: Boolean)

class StatusException(val status: Status) : Exception()
