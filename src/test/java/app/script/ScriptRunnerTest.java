/*
 * Runs real script resources through ScriptRunner with a recording host. Host loads the script,
 * string and name files for one base name and activates the runner, then records every command
 * handed back. pollFor pumps pollCommands on the test thread while the runner's worker advances
 * the script. Each test adds a script by name, polls until the expected command count is reached,
 * and shuts the runner down.
 */
package app.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScriptRunnerTest {
    /** Records the commands as ScriptScreen would get them; 113 waits as ScriptScreen's does. */
    static class Host implements ScriptHost {
        final ScriptRunner runner = new ScriptRunner(this, false, 3, 3);
        final List<Integer> commands = new ArrayList<Integer>();
        final List<String> texts = new ArrayList<String>();
        int counter;

        Host(String name) throws Exception {
            runner.loadScript("/im/" + name + ".sct");
            runner.loadStrings("/im/" + name + ".str");
            runner.loadNames("/im/" + name + ".stn");
            runner.activate();
        }

        public boolean handleCommand(int cmd) {
            commands.add(cmd);
            // Command 113 is answered false until counter passes argument 0, so the runner hands
            // it back again. With argument 10 the host records it eleven times: ten refusals plus
            // the one that releases it. The counter is never reset within one Host.
            if (cmd == 113 && ++counter <= runner.readCmdArgInt(0)) {
                return false;
            }
            if (cmd == 115) {
                // Stored as value:text so a test can tie each text to its step.
                texts.add(runner.readCmdArgInt(1) + ":" + runner.getString(runner.readCmdArgInt(0)));
            }
            return true;
        }

        public int queryValue(int cmd) {
            return 0;
        }

        /** Polls like GameCanvas.paint until the host has seen count commands; the worker runs the script. */
        void pollFor(int count) throws InterruptedException {
            // The 2000-round cap of about 1 ms each ends a stalled script in a failed assertion
            // instead of a hang.
            for (int i = 0; i < 2000 && commands.size() < count; i++) {
                runner.pollCommands();
                Thread.sleep(1);
            }
        }
    }

    @Test
    void menuRunsItsCommandsInOrderAndItsWaitHoldsItForTenFrames() throws Exception {
        Host host = new Host("menu");
        host.runner.addScriptByName("menu");
        // 14 = 111, 101, eleven 113s and 114.
        host.pollFor(14);
        host.runner.shutdown();
        assertEquals(Arrays.asList(111, 101, 113, 113, 113, 113, 113, 113, 113, 113, 113, 113, 113, 114),
            host.commands);
    }

    @Test
    void everyTutorialStepShowsItsTextAndOnlyStepsAdvance() throws Exception {
        Host host = new Host("teacher");
        int[] steps = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 21, 22, 23 };
        for (int i = 0; i < steps.length; i++) {
            host.runner.addScriptByName("teacher" + steps[i]);
            // Every step issues one 115, so step i is finished at i+1 commands.
            host.pollFor(i + 1);
            String text = host.texts.get(i);
            // The value is the step (below 20 advances Hero.teacherStep); hints are 20 and above.
            assertTrue(text.startsWith(steps[i] + ":") && text.length() > 10, text);
        }
        // An unknown name starts nothing.
        host.runner.addScriptByName("teacher");
        // Polled a fixed ten times, since nothing is expected to arrive.
        for (int i = 0; i < 10; i++) {
            host.runner.pollCommands();
        }
        host.runner.shutdown();
        assertEquals(steps.length, host.commands.size());
        // indexOf is expected to place mission at index 0 in its own loaded script.
        assertEquals(0, new Host("mission").runner.indexOf("mission"));
    }
}
