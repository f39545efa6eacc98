/*
 * Runs timer commands embedded in generated text: on each line carrying the "@@@" marker, the rest
 * of the line is parsed as one XML element whose name picks the command and whose id attribute
 * names the timer. Timers live in the public timers map, which persists across processScript
 * calls, and every command appends a status or error line to the returned messages.
 */
package statediagram.timer;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class TimerCommandParser {

    private static String linePrefix = "@@@";
    public Map<String, Timer> timers = new HashMap<String, Timer>();

    /**
     * Lines are handled in order, so a timer must be created on an earlier line than the commands
     * that use it.
     */
    public String processScript(String script) {

        String messages = "";

        Scanner sc_lines = new Scanner(script);
        while (sc_lines.hasNextLine()) {
            String line = sc_lines.nextLine();
            String command = extractCommand(line);
            if (!command.isEmpty())
                messages += executeCommand(command);
        }
        sc_lines.close();
        return messages;
    }

    private String extractCommand(String line) {
        int indexLinePrefix = line.indexOf(linePrefix);
        // A line without the prefix is ignored; the prefix may also start the line (index 0).
        if (indexLinePrefix >= 0) {
            // The 3 skips the marker's length, so "  @@@<TimerStop id="t1"/>" yields "<TimerStop
            // id="t1"/>".
            String command = line.substring(indexLinePrefix + 3);
            return command;
        }
        return "";
    }

    private String executeCommand(String command) {

        String messages = "";
        int timeout_ms = 0;
        String event;

        String prolog = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

        // The command must be exactly one well-formed element, for example <TimerCreate id="t1"
        // timeout_ms="100" event="tick"/>; anything else makes build throw, and the failure is
        // reported below.
        String xml = prolog + command;

        SAXBuilder b = new SAXBuilder();
        // Reject DOCTYPE declarations so no external entities are resolved
        b.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc;
        try {
            doc = b.build(new StringReader(xml));

            Element e = doc.getRootElement();
            // A missing id attribute makes getAttribute return null, and the resulting
            // NullPointerException is reported by the catch below as a parse error.
            String timerId = e.getAttribute("id").getValue();
            // A blank id only adds a note; the command still runs with that id.
            if (timerId.isBlank()) {
                messages += "Timer id is missing\n";

            }

            Timer t;

            if (e.getName().compareTo("TimerCreate") == 0) {
                // A non-numeric timeout_ms makes getIntValue throw a JDOM exception, which is
                // caught below.
                timeout_ms = e.getAttribute("timeout_ms").getIntValue();
                event = e.getAttribute("event").getValue();

                // A second create with the same id leaves the existing timer unchanged.
                if (timers.containsKey(timerId)) {
                    messages += "Timer " + timerId + " already exists. Check your design.\n";
                } else {
                    t = new Timer(timeout_ms, event);
                    timers.put(timerId, t);
                    messages += "Created timer: timerId=" + timerId + " timeout=" + timeout_ms + " event=" + event + "\n";
                }
            } else if (e.getName().compareTo("TimerStartCyclic") == 0) {
                if (timers.containsKey(timerId)) {
                    messages += "start timer cyclic: timerId=" + timerId + "\n";
                    t = timers.get(timerId);
                    t.startCyclic();
                } else
                    messages += "Timer " + timerId + "started does not exist.\n";
            } else if (e.getName().compareTo("TimerStartOnce") == 0) {
                if (timers.containsKey(timerId)) {
                    messages += "start timer acyclic: timerId=" + timerId + "\n";
                    t = timers.get(timerId);
                    t.startOnce();
                } else
                    messages += "Timer started does not exist.\n";
            } else if (e.getName().compareTo("TimerStop") == 0) {
                if (timers.containsKey(timerId)) {
                    messages += "stop timer: timerId=" + timerId + "\n";
                    t = timers.get(timerId);
                    t.stop();
                } else
                    messages += "Timer " + timerId + " stopped does not exist.\n";
            } else if (e.getName().compareTo("TimerSetTimeout") == 0) {
                // From here on, an unknown id produces no message at all, unlike the start and
                // stop commands above.
                t = timers.get(timerId);
                if (t != null) {
                    timeout_ms = e.getAttribute("timeout_ms").getIntValue();
                    t.setTimeout(timeout_ms);
                    messages += "Set timeout: timerId=" + timerId + " timeout_ms=" + timeout_ms + "\n";
                }
            } else if (e.getName().compareTo("TimerIncrement") == 0) {
                t = timers.get(timerId);
                if (t != null) {
                    timeout_ms = e.getAttribute("value_ms").getIntValue();
                    t.increment(timeout_ms);
                    messages += "Increment timeout: timerId=" + timerId + " value_ms=" + timeout_ms + ". New timeout ="
                            + t.getTimeout() + "\n";
                }
            } else if (e.getName().compareTo("TimerDecrement") == 0) {
                t = timers.get(timerId);
                if (t != null) {
                    timeout_ms = e.getAttribute("value_ms").getIntValue();
                    t.decrement(timeout_ms);
                    messages += "Decrement timeout: timerId=" + timerId + " value_ms=" + timeout_ms + ". new Timeout = "
                            + t.getTimeout() + "\n";
                }
            } else if (e.getName().compareTo("TimerPause") == 0) {
                t = timers.get(timerId);
                if (t != null) {
                    if (t.pause())
                        messages += "Timer paused: timerId=" + timerId + "\n";
                    else
                        messages += "Timer paused not possible. Timer not started?: timerId=" + timerId + "\n";
                }
            } else if (e.getName().compareTo("TimerResume") == 0) {
                t = timers.get(timerId);
                if (t != null) {
                    if (t.resume())
                        messages += "Timer resume: timerId=" + timerId + "\n";
                    else
                        messages += "Timer could not be resumed. Not paused before?: timerId=" + timerId + "\n";
                }
            } else {
                messages += "Found unknown command " + e.getName() + " in timer parser\n";
            }

        } catch (JDOMException |
                IOException | NullPointerException f) {
            // Parse failures, missing attributes and bad numbers all end here with the raw command
            // echoed, and nothing further runs for that line; the effects of earlier lines remain.
            messages += "Error in parsing a timer command. Parameters missing? Spelling correct?: "
                    + command + "\n";
        }

        return messages;
    }

    /**
     * The constants spell the element names that executeCommand compares against.
     */
    public enum TimerCommand {
        TimerIncrement,
        TimerDecrement,
        TimerCreate,
        TimerStartCyclic,
        TimerStartOnce,
        TimerStop,
        TimerSetTimeout,
        TimerPause,
        TimerResume
    }

}
