package nl.meltavex.mario.tools.jbossmon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows from a test: runs code on the event dispatch thread, finds components, and
 * answers the option pane dialogs the program opens.
 */
final class Gui {

	private Gui() {
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Waits for the button and clicks it later, as it may open a modal dialog */
	static void click(Container c, String text) throws InterruptedException {
		waitFor("button " + text, () -> find(c, AbstractButton.class, b -> text.equals(b.getText())) != null);
		SwingUtilities.invokeLater(find(c, AbstractButton.class, b -> text.equals(b.getText()))::doClick);
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Waits for the dialog with the title, answers it and returns its message.
	 * 
	 * @param answer	the option chosen, or the text entered in an input dialog
	 */
	static String answer(String title, Object answer) throws Exception {
		AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					pane.set(find((JDialog) w, JOptionPane.class, p -> true));
			return pane.get() != null;
		});
		return onEdt(() -> {
			JOptionPane p = pane.get();
			if (answer instanceof String) {
				p.setInputValue(answer);
				p.setValue(JOptionPane.OK_OPTION);
			} else
				p.setValue(answer);
			return String.valueOf(p.getMessage());
		});
	}
}
