// Stand-in for the Selvivia REST server, which can't be had: a refused request, answered with its
// status and a JSON error body ({"error", "message", "error_code", "perm"}) as the app reads it.
package stubserver;

final class ApiError extends RuntimeException {
    final int status;

    ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
