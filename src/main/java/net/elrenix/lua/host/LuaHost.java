/*
 * Declares what a host supplies: message display, a progress bar and its visibility, LuaSupport
 * access, and a running flag.
 */
package net.elrenix.lua.host;

import android.widget.ProgressBar;

import net.elrenix.core.LuaSupport;

public interface LuaHost {

	void showMessage(String message);

	ProgressBar getProgressBar();

	void setProgressVisible(boolean visible);

	LuaSupport getLuaSupport();

	void setRunning(boolean running);

}
