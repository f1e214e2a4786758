/*
 * The adapter's entry point reads hotapi.conf into static fields, claims a local port so only one
 * copy runs, starts a version check, and then either starts a cloud interface server (SUITE8) or
 * schedules a loop that exchanges files in HMS_FOLDER with the cloud service, pausing one minute
 * between runs. The loop and callUrl share saleRequestIds and the TEMP file: checkForCommands
 * fills both from "#{RQID:...}" lines in cloud responses, and a "done" answer to confirmsales
 * clears both. A Swing window shows the version state and an update button; processUpdate
 * downloads the jar next to the running one, swaps it in and starts it as a new process. Closing
 * the window moves it to the system tray instead of ending the program.
 */
package com.valrotor.hotel;

import com.valrotor.hotel.oracleHospitality.OracleHMSInterface;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class Server {
  /**
   * Blocks processUpdate from starting a second download while one runs; the size-mismatch path
   * and the worker's finally block set it back to false.
   */
  private static Boolean updating = false;
  public static String APP_NAME;
  public static String APP_VERSION;
  /**
   * processUpdate reads from here twice: once with HEAD for the expected size, then again for the
   * content.
   */
  public static final String DOWNLOAD_URL = "https://cloud-service.example/hotapi_server.jar";
  public static final String DEFAULT_CLOUD_URL = "https://cloud-service.example/";
  /**
   * The "server" property replaces this, and main adds a trailing slash so paths such as
   * "sales/getroombook" can be appended directly.
   */
  public static String CLOUD_URL = DEFAULT_CLOUD_URL;

  public static String API_KEY;
  public static int HOTAPI_SERVER_PORT;
  public static String HMS_FOLDER;
  public static Boolean PROVIDE_STATUS_PAGE;
  public static Integer STATUS_PAGE_PORT;
  public static String SUITE8_ADDRESS;
  public static Integer SUITE8_PORT;
  public static Integer CLOUD_LISTEN_PORT;
  /**
   * The loaded properties with api_key masked, printed at startup; stays null when reading the
   * config failed.
   */
  public static String configString;

  public static JustOneServer justOneServer = null;

  /**
   * One thread, and scheduleWithFixedDelay waits for a run to end before timing the next, so two
   * adapter runs never overlap.
   */
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  /**
   * Chooses which exchange file getFilename returns: the adapter writes cloud data to the OUT file
   * and pushes the IN file's content.
   */
  public enum Direction {
    IN, OUT, XREDUCT
  }

  public enum HmsType {
    HOTLINE, HS3, SUITE8
  }

  /**
   * Stays HOTLINE unless hms_type is set; main upper-cases the property, so "hs3" also selects
   * HS3.
   */
  public static HmsType HMS_TYPE = HmsType.valueOf("HOTLINE");
  /**
   * Name of the file in HMS_FOLDER that lists unconfirmed sale request ids, one per line, so they
   * survive a restart.
   */
  public static final String TEMP = "hotapi_tmp.dat";
  public static final String LOGFILE = "hotapi.log";

  /**
   * While this is non-empty, the adapter skips fetching and pushing and only retries confirmation.
   */
  public static List<String> saleRequestIds = new ArrayList<String>();
  /**
   * Holds only the "update" button, which processUpdate looks up to disable and relabel it.
   */
  private static HashMap<String, JButton> buttonPool = new HashMap<String, JButton>();

  private static OracleHMSInterface oracleHMSInterfaceInstance;

  public static void main(String[] args) {
	  // First of all, set version identifiers
	  APP_VERSION = Server.class.getPackage().getImplementationVersion() != null
			  ? Server.class.getPackage().getImplementationVersion()
			  : "0.0.0";
	  // Implementation title and version come from the jar manifest; run from loose classes they
	  // are null, so the fallbacks apply.
	  APP_NAME = Server.class.getPackage().getImplementationTitle() != null
			  ? Server.class.getPackage().getImplementationTitle()
			  : "HOTAPI Adapter";

	try {
		// read configuration
		Properties prop = new Properties();
		// Relative path, so the file is looked up in the process's working directory.
		final File configFile = new File("hotapi.conf");
		if (!configFile.exists() || !configFile.canRead()) {
			String msg = configFile.getAbsolutePath() + " does not exists or is not readable.";
			JOptionPane.showMessageDialog(null, msg);
			System.out.println(msg);
			return;
		}
		try (FileInputStream configFileInputStream = new FileInputStream(configFile)) {
			prop.load(configFileInputStream);
		}
	  // get required config properties
	  API_KEY = prop.getProperty("api_key");
	  // A value that is not an integer makes parseInt throw NumberFormatException, which the
	  // IOException handler below does not catch.
	  HOTAPI_SERVER_PORT = Integer.parseInt(prop.getProperty("server_port", "61063"));
	  // Every exchange path is built by concatenating onto this, e.g. hms_folder=C:/hms gives
	  // C:/hms/roombook.dat; an unset key gives the text "null/".
	  HMS_FOLDER = prop.getProperty("hms_folder") + '/';
	  // An absent hms_type keeps the default, while one that is present but empty stops startup.
	  if (prop.getProperty("hms_type") != null) {
		  if (prop.getProperty("hms_type").isEmpty()) {
		    String msg = "hms_type is not set in config";
		    JOptionPane.showMessageDialog(null, msg);
		    System.out.println(msg);
		    return;
        }
		// A name that matches no constant makes valueOf throw IllegalArgumentException, which is
		// not caught here.
		HMS_TYPE = HmsType.valueOf(prop.getProperty("hms_type").toUpperCase());
	  }

	  // get optional config properties;
	  // defaults are set at point of definition
	  // other null values will not be set locally
	  if (prop.getProperty("server") != null) {
		CLOUD_URL = prop.getProperty("server");
		if (!CLOUD_URL.endsWith("/")) CLOUD_URL += "/";
	  }

	  // parseBoolean treats anything but "true" (any case) as false.
	  PROVIDE_STATUS_PAGE = Boolean.parseBoolean(prop.getProperty("provide_status_page", "false"));
	  STATUS_PAGE_PORT = Integer.parseInt(prop.getProperty("status_page_port", "80"));
	  SUITE8_ADDRESS = prop.getProperty("suite8_address", "127.0.0.1");
	  SUITE8_PORT = Integer.parseInt(prop.getProperty("suite8_port", "8080"));
	  // Used only on the SUITE8 path, where it goes to OracleHMSInterface.
	  CLOUD_LISTEN_PORT = Integer.parseInt(prop.getProperty("cloud_listen_port", "6790"));

	  // Save config string for output
	  // and obfuscate sensitive data
	  Properties obfuscatedProps = (Properties)prop.clone();
	  if (API_KEY != null && !API_KEY.isEmpty()) {
	    // Keys of 9 characters or fewer become "****"; longer ones keep the first 4 and last 5,
	    // e.g. the 12-character "abcdefghijkl" prints as "abcd****hijkl".
	    String obfuscatedApiKey = API_KEY.length() <= 9 ? "****" : API_KEY.substring(0, 4) + "****" +
          API_KEY.substring(API_KEY.length() - 5);
	    obfuscatedProps.setProperty("api_key", obfuscatedApiKey);
      }
      // Properties.toString gives the "{key=value, ...}" form.
      configString = obfuscatedProps.toString();
	} catch (IOException ex) {
		// Failed to open, read or load configuration file
		ex.printStackTrace();
	}

	// Also reached after an IOException above, because API_KEY then stays null, so an unreadable
	// config ends here too.
	if (API_KEY == null || API_KEY.isEmpty()) {
      String msg = "api_key is not set in config";
	  JOptionPane.showMessageDialog(null, msg);
	  System.out.println(msg);
	  return;
    }

	// Runs before any file is touched or thread started, so a second copy exits before it can
	// interfere with the first.
	checkSingleInstance(HOTAPI_SERVER_PORT);

	System.out.println("STARTING SERVER");
	System.out.printf("Version: %s\nConfig: %s\n\n", APP_VERSION, configString);

	VersionCheck versionCheck = VersionCheck.Companion.getInstance();
	versionCheck.ping();
	// The argument works out to 3,600,000, the number of milliseconds in one hour.
	versionCheck.startInterval(1L * 60L * 60L * 1000L);

	if (HMS_TYPE == HmsType.SUITE8) {
	  if (Server.PROVIDE_STATUS_PAGE) {
        StatusPageServerKt.startStatusPageServer(
            Server.APP_NAME, Server.APP_VERSION, STATUS_PAGE_PORT);
      }
	  // On this path none of the file exchange below runs; the cloud interface server takes its
	  // place.
	  oracleHMSInterfaceInstance =
          new OracleHMSInterface(
              SUITE8_ADDRESS,
              SUITE8_PORT,
              CLOUD_LISTEN_PORT,
              API_KEY,
              CLOUD_URL);
	  oracleHMSInterfaceInstance.startCloudInterfaceServer();
	} else {
      // Sales that were received but not confirmed before the last exit are loaded back from TEMP.
      String temp = readFile(HMS_FOLDER + TEMP);
      if (temp != null && !temp.isEmpty()) {
        System.out.println("Restoring unconfirmed sales...");
        for (String line : temp.split(System.getProperty("line.separator"))) {
          // The empty-line check skips blank entries, so a TEMP file holding only line breaks
          // restores nothing.
          if (!line.isEmpty()) saleRequestIds.add(line);
        }
      }

      Runnable adapter = new Runnable() {
        public void run() {
            try {
              // New room data is fetched and guests pushed only once every pending sale is
              // confirmed.
              if (saleRequestIds.isEmpty()) {
                System.out.println("fetching sales ...");
                String roombookData =
                    callUrl(CLOUD_URL + "sales/getroombook?api_key=" + API_KEY);

                System.out.println(
                    "Write file: " + HMS_FOLDER + getFilename(HMS_TYPE, Direction.OUT));
                System.out.println(roombookData);
                // A separator is appended only after non-empty data, so an empty answer adds
                // nothing to the OUT file.
                appendToFile(HMS_FOLDER + getFilename(HMS_TYPE, Direction.OUT),
                    roombookData == null || roombookData.isEmpty() ? roombookData
                        : roombookData + System.getProperty("line.separator"));

                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();

                // Only non-empty answers are logged, each as a timestamp line followed by the
                // data.
                if (roombookData != null) {
                  if (!roombookData.isEmpty()) {
                    appendToFile(
                        HMS_FOLDER + LOGFILE,
                        dateFormat.format(date)
                            + ": Writing:"
                            + System.getProperty("line.separator"));
                    appendToFile(
                        HMS_FOLDER + LOGFILE, roombookData + System.getProperty("line.separator"));
                  }
                }

                System.out.println("pushing reservations ...");

                try {
                  System.out.println(
                      "Push file: " + HMS_FOLDER + getFilename(HMS_TYPE, Direction.IN));
                  // readFile returns null when the IN file is missing, and then nothing is pushed.
                  String inData = readFile(HMS_FOLDER + getFilename(HMS_TYPE, Direction.IN));
                  if (inData != null) {
                    // Only the data field is URL-encoded, in UTF-8, while api_key goes in as it
                    // stands.
                    String postData =
                        "api_key="
                            + API_KEY
                            + "&data="
                            + URLEncoder.encode(inData, "UTF-8");
                    // callUrl also scans this response for command lines, so an RQID line here
                    // adds a pending sale as well.
                    String response = callUrl(CLOUD_URL + "reservations/pushguests?format=json", postData);
                    System.out.println(response);
                  }
                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                }
              }

              System.out.println("Gelesene Requests:");

              // This part runs on every pass; e.g. ids 17 and 18 give
              // "?api_key=K&requests[]=17&requests[]=18", and with no ids only the key is sent.
              String urlParams = "?api_key=" + API_KEY;
              for (String id : saleRequestIds) {
                urlParams +=  "&requests[]=" + id;
              }
              String confirm = callUrl(CLOUD_URL + "sales/confirmsales" + urlParams);
              // Only the exact text "done", after command lines are removed, clears TEMP and the
              // list; a null or other answer keeps them for the next run.
              if ("done".equals(confirm)) {
                deleteFile(HMS_FOLDER + TEMP);
                saleRequestIds.clear();
                System.out.println("Sales cleared.");
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
        }
      };

      // An initial delay of 0 makes the first run start at once.
      scheduler.scheduleWithFixedDelay(adapter, 0, 1, TimeUnit.MINUTES);
    }

    System.out.println("Preparing GUI");

    try {
		// main frame

		final JFrame frame = new JFrame(APP_NAME);

		// Closing is left entirely to the windowClosing listener below, which moves the window to
		// the tray or asks before exiting.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setSize(300, 300);
		frame.setLocation(50, 50);


		Container contentPane = frame.getContentPane();
		contentPane.setBackground(new Color(255, 255, 255));
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			InputStream input = classLoader.getResourceAsStream("hotapi_logo.png");
			// A missing resource gives a null stream, and then no logo label is added.
			Image logo = input == null ? null : ImageIO.read(input);

			if (logo != null) {
				JLabel LblLogo = new JLabel(new ImageIcon(logo));
				LblLogo.setAlignmentX(Component.CENTER_ALIGNMENT);
				contentPane.add(LblLogo);
			}

			JLabel versionOutput = new JLabel("Version: " + APP_VERSION, SwingConstants.LEADING);
			versionOutput.setAlignmentX(Component.CENTER_ALIGNMENT);
			contentPane.add(versionOutput);

			// The label text and colour depend on whether VersionCheck reports a newer stable
			// version.
			JLabel latestVersion = new JLabel(
					versionCheck.isOutdated() ? "Verfügbare Version: " + versionCheck.getStableVersion() : "Version aktuell",
					SwingConstants.LEADING);
			latestVersion.setAlignmentX(Component.CENTER_ALIGNMENT);
			latestVersion.setForeground(versionCheck.isOutdated() ? Color.RED : new Color(0, 100, 0));
			contentPane.add(latestVersion);

			JButton updateButton = new JButton(
					versionCheck.isOutdated() ? "Update suchen" : "Aktuelle Version neu installieren");
			updateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			updateButton.setSize(10, 20);
			updateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					processUpdate();
				}
			});
			updateButton.setActionCommand("update");
			// Stored under "update" so processUpdate can disable and relabel it from its worker
			// thread.
			buttonPool.put("update", updateButton);

			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(updateButton);

			// Keeps the label and button text in step with later version checks.
			versionCheck.addEventListener(e -> {
				latestVersion.setText(
						versionCheck.isOutdated() ? "Verfügbare Version: " + versionCheck.getStableVersion()
								: "Version aktuell");
				latestVersion.setForeground(versionCheck.isOutdated() ? Color.RED : new Color(0, 100, 0));
				updateButton.setText(versionCheck.isOutdated() ? "Update suchen" : "Aktuelle Version neu installieren");
			});
		} catch (IOException e) {
			e.printStackTrace();
		}

		frame.setVisible(true);


		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				if (SystemTray.isSupported()) {
					SystemTray tray = SystemTray.getSystemTray();
					ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
					InputStream input = classLoader.getResourceAsStream("hotapi_logo_plain.png");

					Image logo = null;
					// A failed read is ignored and leaves logo null.
					try {
						logo = ImageIO.read(input);
					} catch (IOException e1) {
					}
					PopupMenu popup = new PopupMenu();
					ActionListener exitListener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							exit(frame);
						}
					};
					MenuItem exitItem = new MenuItem(APP_NAME + " beenden");
					exitItem.addActionListener(exitListener);
					MenuItem openItem = new MenuItem("Öffnen");
					popup.add(openItem);
					popup.add(exitItem);
					// The popup gives the tray icon two items: "Öffnen" reopens the window and the
					// other item leads to the exit prompt.
					TrayIcon trayIcon = new TrayIcon(logo, APP_NAME, popup);
					trayIcon.setImageAutoSize(true);
					openItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							frame.setVisible(true);
							frame.setExtendedState(JFrame.NORMAL);
							// Removing the icon lets the next close add a fresh one, so only one
							// icon is shown at a time.
							tray.remove(trayIcon);
						}
					});
					try {
						tray.add(trayIcon);
						frame.setVisible(false);
					} catch (AWTException e1) {
						System.err.println("Couldn't add TrayIcon.");
						// When the icon cannot be added, the exit prompt is shown instead, so the
						// window is never hidden with no way back.
						exit(frame);
					}
				} else {
					System.out.println("SystemTray is not supported");
					exit(frame);
				}
			}
		});

	} catch (Exception e) {
		e.printStackTrace();
	}
  }

  /**
   * The frame is shown first so the dialog has a visible parent, and its earlier visibility comes
   * back when the user answers No.
   */
  public static void exit(JFrame frame) {
	boolean wasVisible = frame.isVisible();
	frame.setVisible(true);
    // OK_OPTION and YES_OPTION are both 0, so answering Yes passes this test.
    if (JOptionPane.showConfirmDialog(frame,
    		"Soll HOTAPI wirklich geschlossen werden? Die Verbindung zwischen Kassensystem und Hotelmanagementsystem wird getrennt.\n\n"
			+ "Wenn Sie sich unsicher sind, wählen Sie bitte \"Nein\".",
    		"Wirklich schließen?",
    		JOptionPane.YES_NO_OPTION,
    		JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
      System.exit(0);
    } else {
    	frame.setVisible(wasVisible);
    }
  }

  public static String callUrl(String targetUrl) {
    return callUrl(targetUrl, null);
  }

  /**
   * Sends a POST when postData is given and a GET otherwise, removes command lines from the body
   * and joins the rest; any exception gives null, including the IOException that HttpURLConnection
   * raises on getInputStream for error statuses such as 404.
   */
  public static String callUrl(String targetUrl, String postData) {
    // mask the api key so it does not end up in the log
    System.out.println("Calling: "
        + (targetUrl == null ? null : targetUrl.replaceAll("api_key=[^&]*", "api_key=****")));

    BufferedReader in = null;
    URL target;
    try {
      target = new URL(targetUrl);
      HttpURLConnection con = (HttpURLConnection) target.openConnection();
      if (postData != null) {
        con.setRequestMethod("POST");
        con.setDoOutput(true);

        DataOutputStream wr = new DataOutputStream( con.getOutputStream() );
        // writeBytes keeps only the low eight bits of each char, so the body goes out one byte per
        // character.
        wr.writeBytes(postData);
        wr.flush();
        wr.close();
      } else {
        // optional default is GET
        con.setRequestMethod("GET");
      }

      // The status code is only printed; the body is read below whatever it is.
      int responseCode = con.getResponseCode();
      if (responseCode == 200) {
        System.out.println("OK");
      } else {
        System.out.println("FAILED");
      }

      in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      StringBuffer response = new StringBuffer();

      String inputLine;
      while ((inputLine = in.readLine()) != null) {
        // Command lines are handled by checkForCommands and left out of the returned text.
        if (checkForCommands(inputLine)) continue;
        // The separator is put between lines, not after the last, so a one-line answer "done"
        // comes back as exactly "done".
        if (response.length() != 0)
          response.append(System.getProperty("line.separator"));
        response.append(inputLine);
      }
      in.close();

      return response.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // Lines of the form "#{CMND:param}" are commands from the server, not response data
  public static Boolean checkForCommands(String line) {
    // "#{" starts the line, characters 2 to 5 are the command name and the parameter runs from
    // index 7 to just before the last character; e.g. "#{RQID:123}" gives RQID and "123", and the
    // 8-character "#{RQID:}" gives an empty parameter.
    if (line.length() >= 8 && line.substring(0, 2).equals("#{")) {
      String param = line.substring(7, line.length() - 1);
      Command command;
      try {
        // The name is upper-cased, so "#{rqid:5}" is also read as RQID.
        command = Command.valueOf(line.substring(2, 6).toUpperCase());
      } catch (IllegalArgumentException e) {
        return false; // no command known by that name: the line stays data
      }
      switch (command) {
        case RQID:
          saleRequestIds.add(param);
          // Written to TEMP as well as the list, so the id is restored if the program stops before
          // confirmation.
          appendToFile(HMS_FOLDER + TEMP, param + System.getProperty("line.separator"));

          DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
          Date date = new Date();
          appendToFile(
              HMS_FOLDER + LOGFILE,
              dateFormat.format(date)
                  + ": Incoming saleRequest:"
                  + System.getProperty("line.separator"));
          appendToFile(HMS_FOLDER + LOGFILE, param + System.getProperty("line.separator"));

          return true;
      }
    }
    return false;
  }

  public enum Command {
    RQID
  }

  /**
   * Appends to the file, creating it when missing, and reports any failure as false after printing
   * the stack trace.
   */
  public static Boolean appendToFile(String filename, String data) {
    try {
      Writer output = new BufferedWriter(new FileWriter(filename, true));
      output.write(data);
      output.flush();
      output.close();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Returns null for a missing path or a directory; otherwise decodes as windows-1252 and puts the
   * platform line separator after every line, e.g. "a\r\nb" on Linux becomes "a\nb\n".
   */
  public static String readFile(String filename) {
    try {
      File f = new File(filename);
      if (!f.exists() || f.isDirectory()) return null;

      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "windows-1252"));
      StringBuilder sb = new StringBuilder();
      String line = br.readLine();

      while (line != null) {
        sb.append(line);
        sb.append(System.getProperty("line.separator"));
        line = br.readLine();
      }
      br.close();
      return sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static boolean deleteFile(String filename) {
    try {
      File file = new File(filename);
      // File.delete gives false both for a missing file and for one that cannot be removed.
      if (file.delete()) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Runs on the caller's thread only to claim the updating flag and disable the button; the
   * download and swap run on a new thread.
   */
  public static void processUpdate() {
	if (updating)
		return;

	updating = true;
	buttonPool.get("update").setEnabled(false);
	buttonPool.get("update").setText("Updating...");

	new Thread(new Runnable() {
	  public void run() {
		System.out.println("STARTING UPDATE");
		try {
		  // The restart uses the same Java installation as the running process.
		  String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		  // Run from a classes folder instead of a jar, the update stops at the next check, and
		  // the finally block re-enables the button.
		  File currentJar = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());

		  /* is it a jar file? */
		  if(!currentJar.getName().endsWith(".jar"))
			return;

		  URL website = new URL(DOWNLOAD_URL);
		  // The expected size comes from a HEAD request and is -1 when that fails.
		  int actualFilesize = contentLength(website);

		  // The download goes beside the running jar as "<jar>_update", leaving the current jar
		  // untouched until the size checks out.
		  String updatePath = currentJar.getAbsolutePath() + "_update";
		  String currentPath = currentJar.getAbsolutePath();

		  long downloadedFilesize;
		  try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
			  FileOutputStream fos = new FileOutputStream(updatePath)) {
			downloadedFilesize = fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		  }
		  System.gc();

		  // A mismatch, including -1 from a failed HEAD, keeps the current jar and deletes
		  // nothing.
		  if (actualFilesize != downloadedFilesize) {
			  JOptionPane.showMessageDialog(
				null,
				"Update fehlgeschlagen. Bitte versuchen Sie es noch einmal!",
				"Fehler: Update fehlgeschlagen",
				JOptionPane.ERROR_MESSAGE
			  );
			  updating = false;
			  buttonPool.get("update").setEnabled(true);
			  buttonPool.get("update").setText("Update suchen");
			  return;
		  }

		  File fromFile = new File(updatePath), toFile = new File(currentPath);

		  // The running jar is deleted and the update file renamed onto its path; if the delete
		  // fails, the update file is removed and the jar's own path is written over with a second
		  // download.
		  if (toFile.delete()) {
			fromFile.renameTo(new File(currentJar.getAbsolutePath()));
		  } else {
			/* Delete failed, try overwriting directly */
			System.out.println("DELETE FAILED, TRYING DIRECT DOWNLOAD");
			fromFile.delete();

			try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
				FileOutputStream fos = new FileOutputStream(currentPath)) {
			  fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			}
			System.gc();
		  }

		  /* Restart new jar */
		  ArrayList<String> command = new ArrayList<String>();
		  // The new process is started as "java -jar <same path>" and this one exits right after.
		  command.add(javaBin);
		  command.add("-jar");
		  command.add(currentJar.getPath());
		  System.out.println("RESTARTING...");
		  ProcessBuilder builder = new ProcessBuilder(command);
		  builder.start();
		  System.exit(0);
		} catch (Exception restartException) {
		  System.out.println(restartException.toString());
		} finally {
		  // Runs after the non-jar return, the size-mismatch return and any exception; it does not
		  // run after System.exit.
		  updating = false;
		  buttonPool.get("update").setEnabled(true);
		  buttonPool.get("update").setText(VersionCheck.Companion.getInstance().isOutdated()
				  ? "Update suchen" : "Aktuelle Version neu installieren");
		}
	  }

	  private int contentLength(URL url) {
		// Uses HttpURLConnection to answer the contentLength of the passed url.
		// Will return -1 if anything should go wrong!
		int contentLength = -1;
		try {
		  // setFollowRedirects is static, so from here on no HttpURLConnection in this JVM,
		  // callUrl's included, follows redirects.
		  HttpURLConnection.setFollowRedirects(false);
		  HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		  connection.setRequestMethod("HEAD");
		  contentLength = connection.getContentLength();
		}
		catch (Exception e) {
		  System.err.println("Error determining file size!");
		}
		return contentLength;
	  }
	}).start();
  }

  /**
   * HOTLINE maps OUT, IN and XREDUCT to roombook.dat, inhouse.dat and xreduct.dat; HS3 maps OUT to
   * HS3CASH.IN and IN to HS3CASH.OUT; every other pair gives "".
   */
  private static String getFilename(HmsType hms, Direction direction) {
    switch (hms) {
      case HOTLINE:
        switch (direction) {
          case OUT:
            return "roombook.dat";
          case IN:
            return "inhouse.dat";
          case XREDUCT:
            return "xreduct.dat";
        }
      case HS3: // fall through by intention
        switch (direction) {
          case OUT:
            return "HS3CASH.IN";
          case IN:
            return "HS3CASH.OUT";
        }
        break;
      default:
        return "";
    }
    return "";
  }

  /**
   * A successful connect means another copy's JustOneServer is listening, so this process exits
   * with status 1; any failure to connect starts the listener here instead.
   */
  private static void checkSingleInstance(int port) {
      try {
          new Socket("localhost", port);
          System.out.println("*** Already running!");
          System.exit(1);
      }
      catch(Exception e) {
          justOneServer = new JustOneServer(port);
          justOneServer.start();
      }
  }
}
