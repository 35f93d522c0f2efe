/*
 * Reports the result of a registration request back to a screen.
 */
package tv.calsabex.view;

public interface RegistrationCallback {
    void onSuccess();
    void onFailure(String message);
}
