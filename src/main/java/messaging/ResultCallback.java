package messaging;

/** Outcome of a request to the push server. */
public interface ResultCallback {

    void onSuccess(String result);

    void onFailure(String result);
}
