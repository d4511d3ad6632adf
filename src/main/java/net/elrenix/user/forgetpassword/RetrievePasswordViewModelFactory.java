/*
 * Lets ViewModelProvider build RetrievePasswordViewModel with a new RetrievePasswordRepository;
 * any other requested class gets an IllegalArgumentException.
 */
package net.elrenix.user.forgetpassword;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class RetrievePasswordViewModelFactory implements ViewModelProvider.Factory {
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

        // True when modelClass is RetrievePasswordViewModel or one of its supertypes, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(RetrievePasswordViewModel.class)) {
            return (T) new RetrievePasswordViewModel(
                    new RetrievePasswordRepository()
            );
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
