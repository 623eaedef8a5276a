package app.garsavik.ui

import android.content.Context
import android.widget.Toast
import app.garsavik.AppContainer

/** The "Check for updates" action: look once, and toast when no newer version is found (or the server can't be reached). */
suspend fun checkForUpdate(container: AppContainer, context: Context) {
    // The toast shows only when check returns false; a true result shows nothing here.
    if (!container.updateChecker.check(32)) {
        Toast.makeText(context, "现在没有新版本", Toast.LENGTH_SHORT).show()
    }
}
