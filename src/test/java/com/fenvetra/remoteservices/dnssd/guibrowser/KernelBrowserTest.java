/*
 * Drives the kernel browser's Swing window through the event thread and checks what it shows. Each
 * test creates a KernelBrowser, finds its frame by title, then finds the list, details area, Ping
 * button and status label by walking the component tree. Actions run through invokeAndWait, and
 * each effect is polled by await. The first test needs the agent advertised before the browser
 * starts and runs once per mDNS implementation; the second runs a resolve on its own thread and
 * checks that the event thread stays responsive.
 */
package com.fenvetra.remoteservices.dnssd.guibrowser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.agent.StandInAgent;
import com.fenvetra.remoteservices.dnssd.ServiceDiscoveryFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * In a real window (the test JVM runs under Xvfb): the browser lists the agent, a click
 * shows its details, Ping turns the status green, and red once the agent has stopped.
 */
class KernelBrowserTest
{
	@ParameterizedTest
	@ValueSource(ints = { ServiceDiscoveryFactory.JMDNS /* as main starts it */, ServiceDiscoveryFactory.BONJOUR })
	void listsShowsAndPingsAnAgent(int mdnsImplementation) throws Exception
	{
		// The test expects the listed name to be StandInAgent- followed by the port read back from
		// the agent's URL, not the constructor argument.
		StandInAgent agent = new StandInAgent(0, new String[] { "General" });
		agent.advertise(false);
		// The greedy .* puts the capture after the last colon that is followed by digits and a
		// slash, so a URL ending in :3737/Agent gives 3737.
		String port = agent.getUrl().replaceAll(".*:([0-9]+)/.*", "$1");
		String name = "StandInAgent-" + port;
		new KernelBrowser(new String[0], mdnsImplementation);
		Frame frame = frame();
		try {
			JList list = (JList)find(frame, JList.class, null);
			JTextArea details = (JTextArea)find(frame, JTextArea.class, null);
			JButton ping = (JButton)find(frame, JButton.class, "Ping");
			// The status label is identified by the run of spaces it shows before any ping.
			JLabel status = (JLabel)find(frame, JLabel.class, "            ");
			// Browsing is asynchronous, so the list model is polled until the name appears.
			await("the agent listed", () -> indexOf(list, name) >= 0);

			// The click is dispatched at the centre of the row's cell bounds, so the list's mouse
			// handling treats it as a click on that row.
			SwingUtilities.invokeAndWait(() -> {
				Rectangle cell = list.getCellBounds(indexOf(list, name), indexOf(list, name));
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					(int)cell.getCenterX(), (int)cell.getCenterY(), 1, false));
			});
			// The port followed by a newline and the ContactURL entry appear only once the resolve
			// has completed, so a partial resolve does not pass.
			await("its details", () -> details.getText().contains("Service: " + name)
				&& details.getText().contains(":" + port + "\n") && details.getText().contains("ContactURL=" + agent.getUrl()));

			SwingUtilities.invokeAndWait(ping::doClick);
			await("green", () -> Color.GREEN.equals(status.getBackground()));
			// With the agent stopped, the second Ping can no longer succeed, which is what must
			// turn the status red.
			agent.stop();
			SwingUtilities.invokeAndWait(ping::doClick);
			await("red", () -> Color.RED.equals(status.getBackground()));
		}
		finally {
			// This runs even when an assertion fails, so the agent is stopped and the window
			// closed either way, after the earlier stop as well.
			agent.stop();
			frame.dispose();
		}
	}

	/** A resolve still waiting for its answer leaves the window free: a click beside the rows clears at once. */
	@Test
	void aPendingResolveDoesNotHoldUpTheWindow() throws Exception
	{
		KernelBrowser browser = new KernelBrowser(new String[0], ServiceDiscoveryFactory.JMDNS);
		Frame frame = frame();
		try {
			JList list = (JList)find(frame, JList.class, null);
			JTextArea details = (JTextArea)find(frame, JTextArea.class, null);
			// The nanoTime suffix makes the name unlikely to match any service, so the resolve
			// stays pending.
			String name = "Unanswered-" + System.nanoTime();
			// ResolveHandler is an inner class and needs browser.new; the daemon flag lets the JVM
			// exit while the resolve is still waiting.
			Thread resolve = new Thread(browser.new ResolveHandler(name, "local"));
			resolve.setDaemon(true);
			resolve.start();
			// Waiting for the Resolving text proves the handler has started before the click is
			// sent.
			await("resolving", () -> details.getText().contains("Resolving " + name));
			long start = System.currentTimeMillis();
			// invokeAndWait returns only after the click is handled, so a handler that waited on
			// the pending resolve would push the elapsed time past 5 seconds.
			SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				5, 5, 1, false)));
			assertTrue(System.currentTimeMillis() - start < 5000, "the click waited " + (System.currentTimeMillis() - start) + " ms");
		}
		finally {
			frame.dispose();
		}
	}

	/** The browser's window, the last one opened. */
	private static Frame frame()
	{
		// This keeps the last displayable match in Frame.getFrames order, so frames disposed by
		// earlier tests are skipped; it returns null if no frame matches.
		Frame frame = null;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isDisplayable() && "Kernel Browser".equals(frames[i].getTitle())) {
				frame = frames[i];
			}
		}
		return frame;
	}

	/**
	 * Returns the row of the exact name in the model, or -1 if the name is absent.
	 */
	private static int indexOf(JList list, String name)
	{
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (name.equals(list.getModel().getElementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/** The first component of the class in the tree, with the given text if one is given. */
	private static Component find(Container root, Class cls, String text)
	{
		Component[] children = root.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			// Any match that is not a button is cast to JLabel, so give a text only when searching
			// for buttons or labels; a child is checked before its descendants.
			if (cls.isInstance(child) && (text == null || text.equals(child instanceof JButton ? ((JButton)child).getText() : ((JLabel)child).getText()))) {
				return child;
			}
			Component inner = (child instanceof Container) ? find((Container)child, cls, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The condition is checked before each 100 ms sleep, so a condition that already holds
		// costs no wait; after 20 seconds the assertion fails and names what was awaited.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "waited for " + what);
		}
	}
}
