/*
 * Keeps a process-wide list of log lines and shows them on one paged Form. log appends a line,
 * prints it to standard output and, once show has created the screen, rebuilds the visible page.
 * show remembers the current Displayable before switching to the log so that Back can restore it;
 * the other commands move between pages of five lines. refresh writes a page header and that
 * page's lines into the form's first StringItem while holding the list's lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class LogScreen extends Form implements CommandListener {
    private static LogScreen instance;
    /**
     * Filled by every log call, whether or not the screen exists; no code here removes entries.
     */
    public static Vector lines;
    private MIDlet midlet;
    private Displayable previous;
    private Command backCommand;
    private Command nextCommand;
    private Command prevCommand;
    private Command lastCommand;
    private int page;
    private static int linesPerPage;

    static {
        lines = new Vector();
        linesPerPage = 5;
    }

    private LogScreen() {
        super("Log");
        backCommand = new Command("Quay lai", Command.BACK, 1);
        nextCommand = new Command("Trang Sau", Command.SCREEN, 2);
        prevCommand = new Command("Trang. Truoc", Command.SCREEN, 2);
        lastCommand = new Command("Trang. Cuoi", Command.SCREEN, 2);
        page = 0;
        addCommand(backCommand);
        addCommand(prevCommand);
        addCommand(nextCommand);
        addCommand(lastCommand);
        setCommandListener(this);
        instance = this;
    }

    public static final void show(MIDlet m) {
        if (instance == null) {
            instance = new LogScreen();
        }
        instance.midlet = m;
        // The screen shown before the log is kept so that Back returns to it.
        instance.previous = Display.getDisplay(m).getCurrent();
        Display.getDisplay(m).setCurrent(instance);
        instance.refresh();
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == backCommand) {
            Display.getDisplay(midlet).setCurrent(previous);
        } else if (command == prevCommand) {
            if (page > 0) {
                page--;
            }
            refresh();
        } else if (command == nextCommand) {
            // The last page holds the rest. For example, 12 lines gives pageCount 3, and page 2
            // shows lines 10 and 11.
            if (page < pageCount() - 1) {
                page++;
            }
            refresh();
        } else if (command == lastCommand) {
            // For example, 12 lines gives pageCount 3, so this selects page 2, lines 10 and 11.
            // With 5 lines or fewer it selects page 0.
            page = Math.max(0, pageCount() - 1);
            refresh();
        }
    }

    private final int pageCount() {
        // A partial last page counts. For example, 4 lines gives 1 and 12 lines gives 3.
        return (lines.size() + linesPerPage - 1) / linesPerPage;
    }

    private final void refresh() {
        // Vector synchronizes its own methods on itself, so holding the same lock stops a log call
        // on another thread from changing the size between the bound check and elementAt.
        synchronized (lines) {
            if (size() == 0) {
                // Makes sure item 0 exists, because all text goes into that single StringItem.
                append(new StringItem("", ""));
            }
            if (!(get(0) instanceof StringItem)) {
                return;
            }
            StringItem text = (StringItem) get(0);
            StringBuffer sb = new StringBuffer();
            // Page 1 covers indices 5 to 9, and the size check stops early on a short last page.
            for (int i = page * linesPerPage; i < ((page + 1) * linesPerPage) && i < lines.size(); i++) {
                sb.append(lines.elementAt(i));
                sb.append("\n");
            }
            // The header shows the zero-based page over the page count, so the last of 3 pages
            // reads "Trang (2/3):" and an empty log reads 0/0.
            sb.insert(0, new StringBuffer().append("Trang (").append(page).append("/").append(pageCount()).append("):\n").toString());
            text.setText(sb.toString());
        }
    }

    public static final void log(String msg) {
        lines.addElement(msg);
        System.out.println(msg);
        // Before show has run there is no screen, so the line is only stored and printed.
        if (instance != null) instance.refresh();
    }

    public static final void logError(String msg, Exception err) {
        log(msg);
        // A null message is stored as well and later appears as "null".
        log(err.getMessage());
        err.printStackTrace();
    }

}
