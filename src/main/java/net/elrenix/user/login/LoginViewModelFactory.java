/*
 * Supplies LoginViewModel instances wired to the repository from LoginRepository.obtainInstance
 * over a new LoginDataSource, and rejects any class that LoginViewModel cannot be assigned to.
 */
package net.elrenix.user.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import net.elrenix.user.data.LoginDataSource;
import net.elrenix.user.data.LoginRepository;

public class LoginViewModelFactory implements ViewModelProvider.Factory {

	@Override @NonNull
	@SuppressWarnings("unchecked")
	public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
		// isAssignableFrom also accepts supertypes, so a request for ViewModel.class itself
		// receives a LoginViewModel.
		if (modelClass.isAssignableFrom(LoginViewModel.class)) {
			return (T) new LoginViewModel(LoginRepository.obtainInstance(new LoginDataSource()));
		} else {
			throw new IllegalArgumentException("Unknown ViewModel class");
		}
	}
}
