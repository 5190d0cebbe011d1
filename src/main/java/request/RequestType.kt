package request

/** How HttpRequest starts a request. */
enum class RequestType {
    GET_ASYNC,
    POST_ASYNC,
}
