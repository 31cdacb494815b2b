package priveFen;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

import com.fenvedex.jpa.Provider;

/**
 * The plug-in's start (application Testdb4oV2.application): runs the workbench until it closes.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) {
		// Persistence finds its providers through the thread's context class loader; under OSGi
		// that has to be the engine bundle's, which holds the provider and its service file.
		Thread.currentThread().setContextClassLoader(Provider.class.getClassLoader());
		Display display = PlatformUI.createDisplay();
		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
