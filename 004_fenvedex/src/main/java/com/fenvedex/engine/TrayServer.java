package com.fenvedex.engine;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;
import javax.swing.JOptionPane;

/**
 * A {@link TrayIcon} based ObjectDB server.
 * 
 */
public final class TrayServer extends ServerBase implements ActionListener
{
	/**
	 * The server socket that accepts client connections.
	 */
	private ServerSocket serverSocket;

	/**
	 * List of connection handlers that serve database clients.
	 */
	private ActiveList handlers = new ActiveList(16);

	/**
	 * Databases instances.
	 */
	private DatabaseInstance[] instances;

	/**
	 * Quiet state indicates whether the startup messages should be printed
	 * out to the console or not.
	 */
	private boolean quiet;

	/**
	 * Immediate restart request.
	 */
	private boolean restart;
	
	/**
	 * Immediate exit request.
	 */
	private boolean exit;
	
	/**
	 * Current Server configuration instance.
	 */
	private ServerConfig config;
	
	/**
	 * The port on which the server is listening.
	 */
	private int port;
	
	/**
	 * Server tray icon instance.
	 */
	private Object trayIcon;

	/**
	 * The monitor to be used by the restart/exit flags.
	 */
	private Object monitor = new Object();

	/**
	 * Popup menu items.
	 */
	private MenuItem startItem, restartItem, stopItem, openRootItem, editConfigItem, aboutItem, exitItem;

	/**
	 * Creates a new TrayServer instance.
	 * 
	 * @param config Application configuration
	 * @param port The port to listen
	 * @param quiet Quiet state indicates whether the startup messages should
	 *        be printed out to the console or not.
	 * @param noTray Do not start the tray icon even in non-headless mode
	 */
	public TrayServer(Config config, int port, boolean quiet, boolean noTray)
	{
		this.appConfig = config;
		this.port = port;
		this.quiet = quiet;
		this.config = new ServerConfig(config, port);

		if (!noTray)
		{
			try
			{
				if (!GraphicsEnvironment.isHeadless() && SystemTray.isSupported())
				{
					createTrayIcon();
				}
			}
			catch (NoClassDefFoundError e)
			{
				// java.awt.SystemTray is not found, operate without a tray icon
			}
		}
	}

	/**
	 * Gets the server name.
	 */
	@Override
	public String getName()
	{
		return "Database Server";
	}

	/**
	 * Runs the server.
	 */
	@Override
	public synchronized void run() throws Throwable
	{
		while (true)
		{
			stopRequested = false;
			restart = false;
			
			/*
			 * Start listening & run databases
			 */
			try
			{
				startListening();
				startDatabases();
				
				updateTrayIcon(true);

				/*
				 * Accept loop.
				 */
				acceptLoop();
			}
			catch (Exception e)
			{
				appConfig.getLogger("server").error(e);

				if (!quiet)
				{
					String errorMessage = "Port " + port + " is already in use";

					if (trayIcon != null)
					{
						((TrayIcon)trayIcon).displayMessage("ObjectDB Server", errorMessage, TrayIcon.MessageType.ERROR);
					}

					reportError(errorMessage);
				}

				restart = false;
			}

			updateTrayIcon(false);

			while (!restart && !exit)
			{
				synchronized (monitor)
				{
					monitor.wait();
				}
			}
			
			if (exit) break;
		}
		
		/*
		 *	Destroy tray icon
		 */			

		if (trayIcon != null)
		{
			SystemTray.getSystemTray().remove((TrayIcon)trayIcon);
			trayIcon = null;
		}				
	}

	/**
	 * Starts listening (and SSL if needed)
	 * 
	 * @throws Exception
	 *           Port is already used
	 */
	private void startListening() throws Exception
	{
		String message;
		SSL ssl = (SSL)config.getSsl();

		if (ssl != null)
		{
			int backlog = config.getMaxConnections();
			if (backlog == 0) backlog = 100;

			serverSocket = ssl.createServerSocket(port, backlog);
			message = "ObjectDB Server (SSL) started on port " + port + '.';
		}
		else
		{
			serverSocket = new java.net.ServerSocket(port, config.getMaxConnections());
			message = "ObjectDB Server started on port " + port + '.';
		}
		
		serverSocket.setSoTimeout(1000);
		
		if ( !quiet)
		{
			StringHelper.printMessage(message);
		}
		
		logMessage(message);
	}
	
	/**
	 * The normal loop of the main server thread.
	 */
	private void acceptLoop() throws Throwable
	{
		Socket socket = null;
		
		try
		{
			while (true)
			{
				try
				{
					socket = serverSocket.accept();

					socket.setTcpNoDelay(true);
					socket.setSoLinger(false, 0);

					int code = handleConnection(socket);

					switch (code)
					{
					case 11:
					case 12:
						exit = true;
						return;
					case 13:
					case 14:
						restart = true;
						return;
					default:
						socket = null; // handed off
						break;
					}
				}
				catch (SocketTimeoutException e)
				{
					// socket accept time out, do nothing
				}
				catch (SSLException e)
				{
					reportError("SSL Error: " + e.getMessage());
					appConfig.getLogger("server").info(e);

					// no server certificate is available: no restart
					String emsg = e.getMessage();
					if (emsg != null && emsg.indexOf("No available certificate") >= 0)
					{
						restart = false;
					}
				}
				catch (UserException e)
				{
					// a client over the connection limit is refused (its socket is closed), the server goes on
					if (!ErrorMessages.tooManyConnections.matches(e)) throw e;
					reportError(e.getMessage());
				}
				
				checkStopRequest();
			}
		}
		catch (Throwable e)
		{
			if (ErrorMessages.serverStopped.matches(e))
			{
				setState(3);
				logStopped();
			}
			else
			{
				appConfig.getLogger("server").error(e);
				reportError(e.getMessage());
				setFailure(e);
				restart = false;
			}
		}
		finally
		{
			closeHandlers();

			stopDatabases();

			if (socket != null)
			{
				socket.close();
			}
			if (serverSocket != null)
			{
				try
				{
					serverSocket.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				serverSocket = null;
			}
		}
	}	
	
	/**
	 * Closes all remaining connection handlers.
	 */
	private void closeHandlers()
	{
		ConnectionHandler[] toClose;

		synchronized (handlers)
		{
			toClose = new ConnectionHandler[handlers.size()];
			handlers.copyTo(toClose);
		}

		for (ConnectionHandler handler : toClose)
		{
			handler.stopHandler();
		}

		for (ConnectionHandler handler : toClose)
		{
			handler.waitForStop();
		}

		for (ConnectionHandler handler : toClose)
		{
			handler.closeHandler();
		}

		synchronized (handlers)
		{
			handlers.clear();
		}
	}	

	/**
	 * Handles a new connection.
	 * Used by acceptLoop().
	 * 
	 * @param socket The new client socket
	 * @return Connection code
	 * @throws Exception Transmission error
	 */
	private int handleConnection(Socket socket) throws Exception
	{
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();

		for (int i = 0; i < 4; i++)
		{
			if (in.read() != Protocol.HEADER[i])
			{
				socket.close(); // unexpected header
				return 0;
			}
		}

		int code = in.read();
		
		try
		{
			switch (code)
			{
				case 1:
				case 2:
					startHandler(code, socket, in, out);
					return code;
					
				case 11:
					logStopped();
					break;

				case 12:
					break;

				case 13:
					logStopped();
					// falls through
	
				case 14:
					closeHandlers();
					out.write(0);
					out.flush();
					return code;
					
				default:
					logMessage("Connection Error");
					out.write(1);
					return code;
			}

			setState(3);
			closeHandlers();
			out.write(0);
			out.flush();
			return code;			
		}
		catch (Exception e)
		{
			socket.close(); // if handler was not started, release socket connections
			throw e;
		}
	}

	/**
	 * Creates and starts new connection handlers.
	 * Used by handleConnection().
	 */
	private void startHandler(int type, Socket socket, InputStream in, OutputStream out) throws IOException
	{
		checkTimeouts();
		
		int maxConnections = config.getMaxConnections();
		
		if (maxConnections != 0 && handlers.size() >= maxConnections)
		{
			throw ErrorMessages.tooManyConnections.create(String.valueOf(maxConnections));
		}
		
		ConnectionHandler handler;
		String threadName;

		switch (type)
		{
			case 1:
				handler = new StoreHandler(this, socket, in, out);
				threadName = "ODB-StoreHandler";
				break;
			
			default:
				InternalException.assertTrue(type == 2);
				handler = new FileHandler(this, socket, in, out);
				threadName = "ODB-FileHandler";
				break;
		}

		handler.configure(appConfig, config);

		synchronized (handlers)
		{
			handlers.add(handler);
		}
		
		handler.startThread(threadName); // started only after being added to the handlers list
	}
	
	/**
	 * Close handlers that timed out.
	 */
	void checkTimeouts()
	{
		long time = config.getIdleTimeout();
		
		if (time > 0)
		{
			time = SystemInfo.currentTimeMillis() - time;
			
			synchronized (handlers)
			{
				int i = handlers.size();
				while (i-- > 0)
				{
					ConnectionHandler handler = (ConnectionHandler)handlers.get(i);
					handler.closeIfIdle(time);
				}
			}
		}
	}

	/**
	 * Removes an exiting connection handler from the active list.
	 */
	public void removeHandler(ConnectionHandler handler)
	{
		synchronized (handlers)
		{
			handlers.remove(handler);
		}
	}

	/**
	 * Reports an error to the console (unless quiet) and to the log.
	 */
	private void reportError(String message)
	{
		if ( !quiet)
		{
			StringHelper.printError(message);
		}

		logMessage(message);
	}

	/**
	 * Logs the message: Server stopped.
	 */
	private void logStopped()
	{
		String message = "ObjectDB Server stopped.";

		if ( !quiet)
		{
			StringHelper.printMessage(message);
		}

		logMessage(message);
	}

	/**
	 * Initializes all databases.
	 */
	private void startDatabases()
	{
		DatabaseSettings[] settings = config.getDatabaseSettings();
		int count = settings.length;

		instances = new DatabaseInstance[count];

		for (int i = 0; i < count; i++)
		{
			try
			{
				instances[i] = new DatabaseInstance(appConfig, config, settings[i]);
				instances[i].startDatabase();
			}
			catch (RuntimeException e)
			{
				appConfig.getLogger("server").warning(e);
			}
		}
	}

	/**
	 * Shutdowns all databases.
	 */
	private void stopDatabases()
	{
		for (DatabaseInstance db : instances)
		{
			if (db != null) db.stopDatabase();
		}
	}

	/**
	 * Finds a storage instance by its name.
	 * 
	 * @param dbName Database name
	 * @return Storage instance
	 */
	public Storage getStorage(String dbName)
	{
		for (DatabaseInstance db : instances)
		{
			if (db != null && !db.isStarted() && dbName.equals(db.getDatabaseName()))
			{
				throw ErrorMessages.databaseNotFound.create(db.getStartError(), dbName);
			}

			if (db != null && dbName.equals(db.getDatabaseName()))
			{
				return db.getStorageInstance();
			}
		}

		throw ErrorMessages.databaseNotFound.create(dbName);
	}

	/**
	 * Creates and displays the tray icon.
	 */
	private void createTrayIcon()
	{
		// Create popup menu

		PopupMenu menu = new PopupMenu();

		menu.add(startItem = new MenuItem("Start Server"));
		menu.add(stopItem = new MenuItem("Stop Server"));
		menu.add(restartItem = new MenuItem("Restart Server"));
		menu.addSeparator();
		menu.add(openRootItem = new MenuItem("Open Data Root..."));
		menu.add(editConfigItem = new MenuItem("Edit Configuration..."));
		menu.addSeparator();
		menu.add(aboutItem = new MenuItem("About..."));
		menu.addSeparator();
		menu.add(exitItem = new MenuItem("Exit"));

		// Create tray icon

		Image image = Toolkit.getDefaultToolkit()
			.getImage(getClass().getResource("/com/fenvedex/image/server.gif"));

		trayIcon = new TrayIcon(image, "ObjectDB Server", menu);
		((TrayIcon)trayIcon).setImageAutoSize(true);

		// Add listeners

		startItem.addActionListener(this);
		stopItem.addActionListener(this);
		restartItem.addActionListener(this);
		exitItem.addActionListener(this);
		aboutItem.addActionListener(this);
		openRootItem.addActionListener(this);
		editConfigItem.addActionListener(this);

		((TrayIcon)trayIcon).addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (!e.isMetaDown()) // ignore popup trigger mouse button
				{
					Browser.showAbout("ObjectDB Database Server");
				}
			}
		});

		// Add icon tray

		try
		{
			SystemTray.getSystemTray().add((TrayIcon)trayIcon);
		}
		catch (AWTException e)
		{
			trayIcon = null;
			reportError("Tray icon could not be added.");
		}
	}

	/**
	 * Updates the tray icon status.
	 */
	public void updateTrayIcon(boolean running)
	{
		if (trayIcon != null)
		{
			startItem.setEnabled(!running);
			restartItem.setEnabled(running);
			stopItem.setEnabled(running);

			((TrayIcon)trayIcon).setToolTip(
				running ? "ObjectDB Server on port " + port
						: "ObjectDB Server is not running");
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			Object src = ae.getSource();

			if (src == openRootItem)
			{
				try
				{
					Desktop.getDesktop().open(new File(config.getDataRoot().getPath()));
				}
				catch (Throwable e)
				{
					appConfig.getLogger("server").error(e);

					JOptionPane.showMessageDialog(null, "Failed to open data root directory: " + e.getMessage(),
						"Open Data Root Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			else if (src == editConfigItem)
			{
				try
				{
					Desktop.getDesktop().open(new File(appConfig.getConfigFilePath()));
				}
				catch (IOException e)
				{
					JOptionPane.showMessageDialog(null, 
						"To open the configuration using the server tray icon" + ByteWriter.newLine +
						"you have to associate the .conf suffix with an editor" + ByteWriter.newLine +
						"in your operating system.", "Cannot open configuration", JOptionPane.INFORMATION_MESSAGE);
				}
				catch (Throwable e)
				{
					appConfig.getLogger("server").error(e);
	
					JOptionPane.showMessageDialog(null, "Failed to open server configuration: " + e.getMessage(),
						"Open Configuration Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			else if (src == aboutItem)
			{
				Browser.showAbout("ObjectDB Database Server");
			}
			else if (src == startItem)
			{
				restart = true;
			}
			else if (src == restartItem)
			{
				restart = true; 
				requestStop();
			}
			else if (src == stopItem)
			{
				requestStop();
			}
			else if (src == exitItem)
			{
				exit = true;
				requestStop();
			}

			synchronized (monitor)
			{
				monitor.notifyAll();
			}
		}
		catch (Throwable e)
		{
			appConfig.getLogger("server").fatal(e);
		}
	}	
}
