package com.fenvetra.remoteservices.dnssd.guibrowser;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.jmdns.ServiceEvent;
import com.fenvetra.jmdns.ServiceInfo;
import com.fenvetra.jmdns.ServiceListener;
import com.fenvetra.remoteservices.RequestUrl;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.dnssd.ServiceDiscoveryFactory;
import com.fenvetra.remoteservices.io.IoHelper;
import com.fenvetra.remoteservices.io.XmlBinding;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
* A GUI-based browser to show advertised remote kernel services,
* update the list, and resolve some details. This browser can be
* used with either the Bonjour or JmDNS service discovery
* implementations.
*/

public class KernelBrowser
{
	private static final String REMOTESERVICES_SRV_TYPE = "_wolframremotes._tcp";
	/**
	 * JmDNS expects the fully qualified type with the ".local." suffix, while the Bonjour calls
	 * take the bare type.
	 */
	private static final String REMOTESERVICES_SRV_FQTYPE = "_wolframremotes._tcp" + ".local.";
	/**
	 * These are the standard DNS PTR record type and Internet class values passed to the Bonjour
	 * query and reconfirm calls.
	 */
	private static final int T_PTR = 12;
	private static final int IN_CLASS = 1;

	// Instance fields
	private int m_mdnsImplementation;
	private JmDNS m_jmdns;
	private JFrame m_rootFrame;
	private BoxLayout m_rootLayout;
	private JList m_serviceList;

	private Service m_detailSvc = null;
	private long m_pingGeneration = 0;
	private boolean m_gotPingResponse = false;
	private Object m_detailSvcLock = new Object();
	private JTextArea m_serviceDetails;
	private static final int PING_TIMEOUT_MILLIS = 15000;
	private long m_pingStart;
	private SortedSynchronizedVector m_services = new SortedSynchronizedVector();
	private JmdnsKernelListener m_kernelListener;
	private JButton m_pingBtn;
	private JProgressBar m_progressBar;
	private JLabel m_pingStatusLabel;
	/**
	 * A single daemon timer thread runs the resolves and the JmDNS reconfirms in turn, so clicks
	 * start no threads and this timer never keeps the JVM alive.
	 */
	private java.util.Timer m_discoveryTimer = new java.util.Timer(true);

	public static void main(String[] args)
	{
		try
		{
			new KernelBrowser(args, ServiceDiscoveryFactory.JMDNS);
		}
		catch (java.io.IOException exn)
		{
			System.out.println("Error: " + exn);
			return;
		}

		// The GUI and the discovery threads keep the program running. The main thread only idles
		// until it is interrupted.
		while (true)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException exn)
			{
				break;
			}
		}
	}


	public KernelBrowser() throws java.io.IOException
	{
		this(new String[0], ServiceDiscoveryFactory.chooseDnssdLib());
	}


	public KernelBrowser(String[] args, int mdnsImpl) throws java.io.IOException
	{
		m_mdnsImplementation = mdnsImpl;
		createGui();
		// Any value but BONJOUR falls through to JmDNS.
		if (mdnsImpl == ServiceDiscoveryFactory.BONJOUR)
		{
			try
			{
				// Use the listener facilities of the Bonjour API
				DNSSD.browse(REMOTESERVICES_SRV_TYPE, new BonjourBrowseListener());
			}
			catch (DNSSDException exn)
			{
				System.out.println("Error: while starting browse: " + exn);
			}
		}
		else
		{
			m_jmdns = new JmDNS();
			m_kernelListener = new JmdnsKernelListener();
			m_jmdns.addServiceListener(REMOTESERVICES_SRV_FQTYPE, m_kernelListener);
		}
	}


	private void createGui()
	{
		// Create the GUI

		m_rootFrame = new JFrame("Kernel Browser");
		m_rootFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container root = m_rootFrame.getContentPane();
		m_rootLayout = new BoxLayout(root, BoxLayout.Y_AXIS);
		root.setLayout(m_rootLayout);
		m_serviceList = new JList(m_services);
		JScrollPane listScrollPane = new JScrollPane(m_serviceList);

		MouseListener mouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				// mouseClicked always reports a click count of at least one, so this guard passes
				// for every real click.
				if (evt.getClickCount() < 1)
				{
					return;
				}

				Point mousePt = evt.getPoint();
				int index = m_serviceList.locationToIndex(mousePt);
				Rectangle r = m_serviceList.getCellBounds(index, index);
				// A click outside any cell (or on an empty list) clears the selection
				if ((r == null) || !r.contains(mousePt))
				{
					SwingUtilities.invokeLater(new Runnable()
						{
							public void run() { m_serviceList.clearSelection(); }
						});

					clearDetails();
					return;
				}

				// The int index selects the positional get, which returns the service name shown
				// in that row.
				String name = (String)m_services.get(index);
				final java.util.TimerTask resolveRequest = new ResolveHandler(name, "local");
				// Resolution runs on the discovery timer thread so the event thread is not blocked
				// while the discovery call is made.
				m_discoveryTimer.schedule(resolveRequest, 0);   // do it immediately
			}
		};
		m_serviceList.addMouseListener(mouseListener);

		// Create the layout for the details, including the ping functionality

		Box detailPingRow = Box.createHorizontalBox();

		m_pingBtn = new JButton("Ping");
		m_pingBtn.setVisible(false);
		m_pingBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt) {   initiatePing();   }
			});
		detailPingRow.add(m_pingBtn);
		detailPingRow.add(Box.createHorizontalStrut(8));
		m_pingStatusLabel = new JLabel("            ");
		m_pingStatusLabel.setOpaque(true);
		detailPingRow.add(m_pingStatusLabel);
		m_progressBar = new JProgressBar();
		m_progressBar.setVisible(false);
		detailPingRow.add(m_progressBar);
		detailPingRow.add(Box.createHorizontalGlue());

		m_serviceDetails = new JTextArea();
		Box detailBox = Box.createVerticalBox();
		detailBox.add(m_serviceDetails);
		detailBox.add(detailPingRow);
		JScrollPane detailScrollPane = new JScrollPane(detailBox);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScrollPane, detailScrollPane);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(150);

		root.add(new JLabel("Remote Services Browser, using " + ((m_mdnsImplementation == ServiceDiscoveryFactory.BONJOUR) ? "Bonjour" : "JmDNS")));
		root.add(splitPane);

		// Size the frame and make it visible
		m_rootFrame.setSize(700, 400);
		m_rootFrame.setLocation(70, 70);
		m_rootFrame.setVisible(true);
	}


	private void initiatePing()
	{
		final Service svc;
		final long pingGeneration;

		// The selection check and the generation bump happen under one lock. A concurrent resolve
		// or clear then cannot slip between them and leave a task tied to the wrong service.
		synchronized (m_detailSvcLock)
		{
			svc = m_detailSvc;
			// Pinging needs a resolved service whose TXT record carries a ContactURL. A click
			// before resolution finishes, or on a service without that key, is ignored.
			if ((svc == null) || (svc.m_txt == null) || (svc.m_txt.getProperty("ContactURL") == null))
			{
				return;
			}

			// Each ping bumps the generation counter. Timer tasks compare their captured value
			// against it, so a stale ping, progress or timeout task from an earlier click does
			// nothing once a newer ping has started.
			pingGeneration = (++m_pingGeneration);
			m_gotPingResponse = false;
			m_pingStart = System.currentTimeMillis();

			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						m_progressBar.setValue(0);
						m_progressBar.setMinimum(0);
						m_progressBar.setMaximum(PING_TIMEOUT_MILLIS);
						m_progressBar.setVisible(true);
					}
				});
			setPingStatus("Pinging...");
		}

		// Daemon timers, each cancelled by the task that ends its work, so a ping leaves no thread
		// behind.
		final java.util.Timer pingTimer = new java.util.Timer(true);
		final java.util.Timer pingTimeoutTimer = new java.util.Timer(true);

		java.util.TimerTask pingTask = new java.util.TimerTask()
			{
				public void run()
				{
					// The only task of its timer: the thread ends once this run returns.
					pingTimer.cancel();
					Exception exn = null;

					boolean pingSucceeded = false;

					try
					{
						String agentUrl = svc.m_txt.getProperty("ContactURL");
						RequestUrl req = new RequestUrl(agentUrl);
						req.addParameter("op", "Ping");
						String reqText = req.toString();
						URL url = new URL(reqText);
						InputStream in = url.openStream();
						String pingResultText = IoHelper.getInputStreamAsString(in);

						// Any reply at all, even one that fails to parse, counts as a response,
						// unless a newer ping has started. The timeout task then stops short of
						// reconfirming for this ping.
						synchronized (m_detailSvcLock)
						{
							if (m_pingGeneration == pingGeneration)
							{
								m_gotPingResponse = true;
							}
						}
						XmlBinding xmlBinding = new XmlBinding();
						Object obj = xmlBinding.fromXml(Result.class, pingResultText);
						if (obj instanceof Result)
						{
							Result result = (Result)obj;
							synchronized (m_detailSvcLock)
							{
								// The result is shown only if the same service is still selected
								// and no newer ping has started. Otherwise the task returns at
								// once and skips the hiding and reconfirm steps below.
								if (serviceIsSelected(svc) && (m_pingGeneration == pingGeneration))
								{
									if (result.isSuccess())
									{
										pingSucceeded = true;
										setPingStatus("Alive at " + new Date(), Color.GREEN);
									}
									else
									{
										System.out.println("Error: ping failed");
										setPingStatus("Ping failed", Color.RED);
									}
								}
								else
								{
									return;
								}
							}
						}
						else if (obj == null)
						{
							System.out.println("Error: got null object for " + pingResultText);
						}
						else
						{
							System.out.println("Error: got object of unexpected type " + obj.getClass().getName() + " for " + pingResultText);
						}
					}
					catch (java.net.MalformedURLException badurlexn)
					{
						exn = badurlexn;
					}
					catch (java.io.IOException ioexn)
					{
						exn = ioexn;
					}
					catch (XmlBinding.XmlBindingMappingException xmlmappingexn)
					{
						exn = xmlmappingexn;
					}

					SwingUtilities.invokeLater(new Runnable()
						{
							public void run() { m_progressBar.setVisible(false); }
						});

					synchronized (m_detailSvcLock)
					{
						// If someone selects some other service while this Timer is in
						// progress, simply skip reconfirmation
						if (!pingSucceeded && serviceIsSelected(svc))
						{
							// This is set first so the timeout task, which may fire later, does
							// not reconfirm the same service a second time.
							m_gotPingResponse = true;
							if (exn != null)
							{
								System.out.println(exn.toString());
							}
							reconfirmService(svc);
						}
					}

				}
			};

		pingTimer.schedule(pingTask, 0);

		final java.util.TimerTask progressTask = new java.util.TimerTask()
			{
				public void run()
				{
					long now = System.currentTimeMillis();
					synchronized (m_detailSvcLock)
					{
						if (serviceIsSelected(svc) && (pingGeneration == m_pingGeneration))
						{
							// The elapsed time is cast to int, which is safe because the task
							// stops by the 15000 ms timeout. Example: 3000 ms after the start, the
							// bar shows 3000 of 15000.
							int diff = (int)(now - m_pingStart);
							m_progressBar.setValue(diff);
						}
						else
						{
							// The task cancels itself once the selection changes or a newer ping
							// starts, so leftover progress tasks do not keep moving the bar.
							cancel();
						}
					}
				}
			};

		java.util.TimerTask pingTimeoutTask = new java.util.TimerTask()
			{
				public void run()
				{
					// The progress updates are stopped before the lock is taken, so the bar stops
					// advancing even if the reconfirm check below returns early; this is the last
					// task of its timer, whose thread then ends.
					progressTask.cancel();
					pingTimeoutTimer.cancel();
					synchronized (m_detailSvcLock)
					{
						// If someone selects some other service while this Timer is in
						// progress, simply skip reconfirmation
						if (!serviceIsSelected(svc) || m_gotPingResponse || (pingGeneration != m_pingGeneration))
						{
							return;
						}
						reconfirmService(svc);
					}
				}
			};

		// Progress ticks every 200 ms on the same timer thread as the timeout. Over the 15000 ms
		// window that is about 75 updates.
		pingTimeoutTimer.scheduleAtFixedRate(progressTask, 0, 200);
		pingTimeoutTimer.schedule(pingTimeoutTask, PING_TIMEOUT_MILLIS);
	}


	class BonjourSrvQueryListener implements QueryListener
	{
		private String m_name;

		public BonjourSrvQueryListener(String name)
		{
			m_name = name;
		}

		public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl)
		{
			// Only the record whose data starts with this service's name (its length, then its
			// bytes) is the one to reconfirm.
			byte[] name = m_name.getBytes(StandardCharsets.UTF_8);
			if ((rdata.length <= name.length) || ((rdata[0] & 0xff) != name.length)
				|| !Arrays.equals(rdata, 1, 1 + name.length, name, 0, name.length))
			{
				return;
			}
			synchronized (m_detailSvcLock)
			{
				// The record is reconfirmed with the answered record's name and the rdata just
				// returned. Answers that arrive after the selection has changed are dropped
				// without reconfirming.
				if (serviceIsSelected(m_name))
				{
					DNSSD.reconfirmRecord(0, 0, fullName, T_PTR, IN_CLASS, rdata);
				}
			}
			// The query is stopped after the first answer, or after a dropped one, so only one
			// reconfirm is issued per query.
			query.stop();
		}

		public void operationFailed(DNSSDService query, int errorCode)
		{
			System.out.println("Query operation failed. Error code=" + errorCode);
			query.stop();
		}
	}


	private boolean serviceIsSelected(String name)
	{
		boolean selected;
		synchronized (m_detailSvcLock)
		{
			// The match is by name only, so a fresh Service object with the same name counts as
			// selected. Resolve callbacks rely on this when they build new objects.
			selected = ((m_detailSvc != null) && m_detailSvc.m_name.equals(name));
		}
		return selected;
	}


	private boolean serviceIsSelected(Service svc)
	{
		boolean selected;
		synchronized (m_detailSvcLock)
		{
			// This re-enters the same monitor. That is allowed because Java locks are reentrant.
			selected = ((svc != null) && serviceIsSelected(svc.m_name));
		}
		return selected;
	}


	class ResolveHandler extends java.util.TimerTask
	{
		private String m_name;
		private String m_domain;

		public ResolveHandler(String name, String domain)
		{
			m_name = name;
			m_domain = domain;
		}

		public void run()
		{
			synchronized (m_detailSvcLock)
			{
				// Optimistically create a Service object corresponding to the details for this service
				m_detailSvc = new Service();
				m_detailSvc.m_name = m_name;
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run() { m_serviceDetails.setText("Resolving " + m_name + "..."); }
					});
			}

			// The resolve runs without the lock: the JmDNS request waits up to 10 seconds for its
			// answer, and the event thread takes the lock on every click.
			if (m_mdnsImplementation == ServiceDiscoveryFactory.BONJOUR)
			{
				try
				{
					DNSSD.resolve(0, 0, m_name, REMOTESERVICES_SRV_TYPE, m_domain, new BonjourResolveListener(m_name));
				}
				catch (DNSSDException exn)
				{
					System.out.println("Error: while resolving " + m_name + ": " + exn);
				}
			}
			else
			{
				// Use JmDNS service resolution
				m_jmdns.requestServiceInfo(REMOTESERVICES_SRV_FQTYPE, m_name, 10000);
			}
		}
	}


	class Service
	{
		public String m_name;
		public String m_fullName;
		public String m_hostname;
		public int m_port;
		public Properties m_txt;
	}

	private void postDetails(final Service svc)
	{
		synchronized (m_detailSvcLock)
		{
			// Results for a service the user has since deselected or replaced are discarded. This
			// keeps late resolves from overwriting the current details.
			if (!serviceIsSelected(svc))
			{
				return;
			}

			m_detailSvc = svc;
			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Make sure this service appears in the service list
						m_services.map(svc.m_name, svc);

						String detailText = "Service: " + svc.m_name + "\n\n";
						// A null full name means JmDNS reported no ServiceInfo. In that case only
						// the name is shown, and the ping button stays hidden.
						if (svc.m_fullName == null)
						{
							detailText += "Information unknown";
							m_serviceDetails.setText(detailText);
							return;
						}

						detailText += "FQSN = " + svc.m_fullName + "\n";
						detailText += "Host:port = " + svc.m_hostname + ":" + svc.m_port + "\n";

						// Keys come out in the Properties hash order, not sorted.
						Iterator it = svc.m_txt.keySet().iterator();
						if (it.hasNext())
						{
							detailText += "TXT Record:" + "\n";
						}
						while (it.hasNext())
						{
							String key = (String)it.next();
							String value = svc.m_txt.getProperty(key);
							detailText += key + "=" + value + "\n";
						}

						m_serviceDetails.setText(detailText);
						m_pingStatusLabel.setText("    ");
						m_pingStatusLabel.setBackground(m_pingBtn.getBackground());
						m_pingBtn.setVisible(true);
					}
				});
		}
	}


	private void clearDetails()
	{
		synchronized (m_detailSvcLock)
		{
			// Clearing the selected service under the lock makes every pending ping, progress and
			// resolve task see "not selected" and give up.
			m_detailSvc = null;
			setPingStatus();
			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						m_serviceDetails.setText("   ");
						m_pingBtn.setVisible(false);
					}
				});
		}
	}


	private void setPingStatus() { setPingStatus("     "); }
	/**
	 * The default background is the button's own colour, which resets the label to a neutral look.
	 */
	private void setPingStatus(String text) { setPingStatus(text, m_pingBtn.getBackground()); }

	private void setPingStatus(final String text, final Color background)
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_pingStatusLabel.setText(text);
					m_pingStatusLabel.setBackground(background);
				}
			});
	}


	private void reconfirmService(final Service svc)
	{
		System.out.println("Entered reconfirmService");
		synchronized (m_detailSvcLock)
		{
			System.out.println("reconfirmService acquired lock");
			SwingUtilities.invokeLater(new Runnable()
				{
					public void run() { m_progressBar.setVisible(false); }
				});

			setPingStatus("Not responding at " + new Date() + " - reconfirming record", Color.RED);

			if (m_mdnsImplementation == ServiceDiscoveryFactory.BONJOUR)
			{
				try
				{
					// A PTR query is issued for the type, under which the PTR records live, one for
					// each service. The reconfirm itself happens in BonjourSrvQueryListener when
					// this service's record answers, and only if the service is still selected.
					DNSSD.queryRecord(0, 0, REMOTESERVICES_SRV_FQTYPE, T_PTR, IN_CLASS, new BonjourSrvQueryListener(svc.m_name));
				}
				catch (DNSSDException exn)
				{
					setPingStatus(exn.toString(), Color.RED);
				}
			}
			else
			{
				java.util.TimerTask reconfirmTask = new java.util.TimerTask()
					{
						public void run()
						{
							m_jmdns.reconfirmServiceInfo(REMOTESERVICES_SRV_FQTYPE, svc.m_name);
						}
					};
				m_discoveryTimer.schedule(reconfirmTask, 0);   // do it immediately
			}
		}
	}


	/**
	* Map service names to Service objects, with the
	* goal of keeping all names in a sorted Vector<String>
	* suitable as a list model for a JList.
	*/
	class SortedSynchronizedVector extends javax.swing.AbstractListModel
	{
		private Vector m_vector = new Vector();
		private java.util.HashMap m_map = new java.util.HashMap();

		public synchronized boolean add(Object key)
		{
			return map(key, null);
		}

		/**
		* Add a key to the sorted vector of keys if it is
		* not already present.
		*/

		public synchronized boolean map(Object key, Object value)
		{
			// Add the element if absent, and send a
			// list model event with the right index
			int pos = Collections.binarySearch(m_vector, key);
			boolean wasAdded = (pos < 0);
			// Names already present are left alone, so repeated found or added events do not
			// create duplicate rows.
			if (wasAdded)
			{
				// Add the new element to the m_vector vector
				int i = (-pos) - 1;
				if (i >= m_vector.size())
				{
					m_vector.add(key);
				}
				else
				{
					m_vector.insertElementAt(key, i);
				}
				// The event is fired while this model's monitor is held. JList listeners then run
				// on whatever thread called map, which may be a discovery callback thread.
				fireIntervalAdded(this, i, i);
			}
			return wasAdded;
		}

		public synchronized Object get(Object key)
		{
			Object value = m_map.get(key);
			return value;
		}

		public synchronized boolean remove(Object key)
		{
			boolean wasRemoved = false;
			int pos = Collections.binarySearch(m_vector, key);
			wasRemoved = (pos >= 0);
			if (wasRemoved)
			{
				// The removal uses the search position, so the event index matches the row the
				// JList showed.
				m_vector.remove(pos);
				m_map.remove(key);

				// Send a list model event with the right index
				fireIntervalRemoved(this, pos, pos);
			}
			return wasRemoved;
		}


		/**
		* Retrieve an element from the vector of keys.
		* This method, and getElementAt(), are the
		* mechanisms for using the class as a list model.
		*/
		public synchronized Object get(int index)
		{
			return m_vector.get(index);
		}

		public synchronized Object getElementAt(int index)
		{
			return m_vector.get(index);
		}

		public synchronized int getSize()
		{
			return m_vector.size();
		}
	}


	/**
	* Implement the JmDNS event callbacks to update
	* the GUI service list.
	*/
	class JmdnsKernelListener implements ServiceListener
	{
		public void serviceAdded(ServiceEvent event)
		{
			if (event == null)
			{
				return;
			}
			String name = event.getName();
			m_services.add(name);
		}

		public void serviceRemoved(ServiceEvent event)
		{
			if (event == null)
			{
				return;
			}
			String name = event.getName();
			m_services.remove(name);

			synchronized (m_detailSvcLock)
			{
				// The selection is checked and cleared under one lock, so a removal cannot race
				// with a new selection of the same name.
				if ((m_detailSvc != null) && m_detailSvc.m_name.equals(name))
				{
					clearDetails();
				}
			}
		}

		public void serviceResolved(ServiceEvent event)
		{
			if (event == null)
			{
				return;
			}
			String name = event.getName();
			ServiceInfo info = event.getInfo();
			Service svc = new Service();
			svc.m_name = name;
			if (info != null)
			{
				svc.m_fullName = info.getQualifiedName();
				svc.m_hostname = info.getHostAddress();
				svc.m_port = info.getPort();
				svc.m_txt = new Properties();

				Enumeration en = info.getPropertyNames();
				while (en.hasMoreElements())
				{
					String key = (String)en.nextElement();
					String value = info.getPropertyString(key);
					svc.m_txt.setProperty(key, value);
				}
			}

			// Only resolutions for the currently selected name are posted. postDetails checks the
			// selection again under the lock.
			if (serviceIsSelected(svc))
			{
				postDetails(svc);
			}
		}
	}


	class BonjourBrowseListener implements BrowseListener
	{
		public void serviceFound(DNSSDService service, int flags, int interfaceIndex, String name, String type, String domain)
		{
			m_services.add(name);
		}


		public void serviceLost(DNSSDService service, int flags, int interfaceIndex, String name, String type, String domain)
		{
			m_services.remove(name);

			synchronized (m_detailSvcLock)
			{
				if ((m_detailSvc != null) && m_detailSvc.m_name.equals(name))
				{
					clearDetails();
				}
			}
		}


		public void operationFailed(DNSSDService service, int errorCode)
		{
			System.out.println("Browse operation failed. Error code=" + errorCode);
		}
	}


	class BonjourResolveListener implements ResolveListener
	{
		private String m_name;

		public BonjourResolveListener(String name)
		{
			m_name = name;
		}

		public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostname, int port, TXTRecord txt)
		{
			// The resolver is stopped on the first answer, so later answers for the same service
			// are not posted.
			resolver.stop();
			Service svc = new Service();
			svc.m_name = m_name;
			svc.m_fullName = fullName;
			svc.m_hostname = hostname;
			svc.m_port = port;
			svc.m_txt = new Properties();
			int size = txt.size();
			for (int i = 0; i < size; i++)
			{
				String key = txt.getKey(i);
				String value = txt.getValueAsString(i);
				// A key with no value (a flag) is kept with an empty value.
				svc.m_txt.setProperty(key, (value == null) ? "" : value);
			}
			postDetails(svc);
		}

		public void operationFailed(DNSSDService service, int errorCode)
		{
			System.out.println("Resolve operation failed. Error code=" + errorCode);
		}
	}
}
