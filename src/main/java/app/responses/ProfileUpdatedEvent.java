package app.responses;

import retrofit.RetrofitError;

/**
 * The profile was saved (error null) or not.
 */
public final class ProfileUpdatedEvent {
    public final RetrofitError error;

    public ProfileUpdatedEvent(RetrofitError error) {
        this.error = error;
    }
}
