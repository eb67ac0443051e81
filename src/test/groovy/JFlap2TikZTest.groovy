/*
 * Each test writes a machine file in the JFLAP XML layout into a temporary folder with machine,
 * then passes it to run, which starts JFlap2TikZ in a separate JVM. run returns a map of stdout,
 * stderr and exit code, and the tests look for exact TikZ fragments or status codes in it. fa
 * supplies one shared finite automaton that exercises merged, empty, reverse and looping edges.
 */
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

// Runs the program as a user does, in a child java process, and reads its output and exit status.
class JFlap2TikZTest {
    /**
     * JUnit creates this folder before each test method and deletes it afterwards, so files from
     * machine never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /**
     * State 0 is initial at (53, 100) and state 1 is final at (200, 100); the expected output
     * negates y, so 100 appears as -100.0pt.
     */
    static final String TWO_STATES = '''
        <state id="0"><x>53</x><y>100</y><initial/></state>
        <state id="1"><x>200</x><y>100</y><final/></state>'''

    /**
     * extra is placed before body, which is how the Turing test adds its tapes count; newFile
     * gives each call its own file name.
     */
    String machine(String type, String body, String extra = "") {
        File file = folder.newFile()
        file.text = "<?xml version=\"1.0\"?><structure><type>${type}</type>${extra}${body}</structure>"
        return file.path
    }

    /**
     * The a and b edges from 0 to 1 are expected to merge into one label "a, b", and the empty
     * read is expected to print as $\lambda$.
     */
    String fa() {
        return machine("fa", """<automaton>${TWO_STATES}
            <transition><from>0</from><to>1</to><read>a</read></transition>
            <transition><from>0</from><to>1</to><read>b</read></transition>
            <transition><from>1</from><to>0</to><read/></transition>
            <transition><from>1</from><to>1</to><read>c</read></transition></automaton>""")
    }

    /**
     * Passing the current classpath lets the child JVM load JFlap2TikZ; waitForProcessOutput reads
     * both streams until the child exits, so exitValue is read only after output is complete.
     */
    Map run(String... args) {
        List<String> command = ["java", "-cp", System.getProperty("java.class.path"), "JFlap2TikZ"] + args.toList()
        Process process = command.execute()
        StringBuffer out = new StringBuffer(), err = new StringBuffer()
        process.waitForProcessOutput(out, err)
        return [out: out.toString(), err: err.toString(), code: process.exitValue()]
    }

    @Test
    void finiteAutomaton() {
        Map result = run(fa())
        assertEquals(0, result.code)
        assertTrue(result.out.contains('\\draw (53.0pt, -100.0pt)node[state, initial, initial text =](0){$q_{0}$};'))
        assertTrue(result.out.contains('\\draw (200.0pt, -100.0pt)node[state, accepting](1){$q_{1}$};'))
        assertTrue(result.out.contains('\\path[->] (0) edge[bend left] node{a, b}(1);'))
        assertTrue(result.out.contains('\\path[->] (1) edge[bend left] node{$\\lambda$}(0);'))
        assertTrue(result.out.contains('\\path[->] (1) edge[loop above] node{c}(1);'))
        assertTrue(result.out.contains('[>=latex, shorten >=1pt, auto]'))
        assertFalse(result.out.contains('mathabx'))

        // Here the states sit directly under structure, with no automaton element and no
        // transitions, and they must still be drawn.
        String bare = run(machine("fa", TWO_STATES)).out
        assertTrue(bare.contains('node[state, accepting](1){$q_{1}$};'))
    }

    @Test
    void pushdownAutomatonStacksLabels() {
        // Each transition becomes "read, pop; push", and empty fields become $\lambda$; with no
        // edge from 1 back to 0, the edge is drawn without a bend.
        String out = run(machine("pda", TWO_STATES + '''
            <transition><from>0</from><to>1</to><read>a</read><pop>Z</pop><push>AZ</push></transition>
            <transition><from>0</from><to>1</to><read/><pop/><push/></transition>''')).out
        assertTrue(out.contains('\\path[->] (0) edge node[text width=2cm,text centered]' +
                '{a, Z; AZ\\\\ $\\lambda$, $\\lambda$; $\\lambda$}(1);'))
    }

    @Test
    void turingMachineWithTwoTapes() {
        // Per tape the label is "read : write, move", and tapes are joined by $|$; an empty symbol
        // becomes $\boxvoid$, so mathabx must be loaded, unlike in the fa test.
        String out = run(machine("turing", TWO_STATES + '''
            <transition><from>0</from><to>1</to><read>a</read><write>b</write><move>R</move>
                <read/><write>c</write><move>L</move></transition>
            <transition><from>0</from><to>1</to><read>x</read><write/><move>S</move>
                <read>y</read><write>y</write><move>R</move></transition>''', "<tapes>2</tapes>")).out
        assertTrue(out.contains('\\usepackage{mathabx}'))
        assertTrue(out.contains('node[text width=4cm,text centered]' +
                '{a : b, R$|$$\\boxvoid$ : c, L\\\\ x : $\\boxvoid$, S$|$y : y, R}(1);'))
    }

    @Test
    void scaleAndGrid() {
        String file = fa()
        // Scale 2 maps (53, 100) to 106 and -200; --grid moves 53 to 60 and -z 50 moves it to 50,
        // while 100 stays unchanged in both.
        assertTrue(run("-s", "2", file).out.contains('\\draw (106.0pt, -200.0pt)'))
        assertTrue(run("--grid", file).out.contains('\\draw (60.0pt, -100.0pt)'))
        assertTrue(run("-z", "50", file).out.contains('\\draw (50.0pt, -100.0pt)'))
    }

    @Test
    void rotatedLabels() {
        // -r removes auto and slopes bent labels, anchored south on the 0 to 1 edge and north on
        // the reverse edge; loop labels keep plain node.
        String out = run("-r", fa()).out
        assertTrue(out.contains('[>=latex, shorten >=1pt]'))
        assertTrue(out.contains('(0) edge[bend left] node[sloped,anchor=south]{a, b}(1);'))
        assertTrue(out.contains('(1) edge[bend left] node[sloped,anchor=north]{$\\lambda$}(0);'))
        assertTrue(out.contains('(1) edge[loop above] node{c}(1);'))
    }

    @Test
    void helpPrintsUsage() {
        Map result = run("-h")
        assertEquals(0, result.code)
        assertTrue(result.out.contains('usage: JFlap2TikZ [-g] [-h] [-r] [-s scale] [-z size] filename'))
    }

    @Test
    void specialCharactersAreEscaped() {
        // In this Groovy string '\\' is a single backslash in the XML, and all three reads share
        // one merged 0 to 1 label.
        String out = run(machine("fa", TWO_STATES + '''
            <transition><from>0</from><to>1</to><read>~</read></transition>
            <transition><from>0</from><to>1</to><read>\\</read></transition>
            <transition><from>0</from><to>1</to><read>a_b</read></transition>''')).out
        assertTrue(out.contains('node{$\\sim$, $\\backslash$, a\\_b}(1);'))
    }

    @Test
    void errorsExitWithTheirStatus() {
        // Status 1 means an option has no argument, 2 a zero or nonnumeric value, 3 zero or two
        // files, 4 a missing file, 5 broken XML and 6 an unknown type.
        String file = fa()
        assertEquals(1, run("-s").code)
        for (option in ["-z", "-s"]) {
            for (value in ["0", "text"]) {
                Map result = run(option, value, file)
                assertEquals(2, result.code)
                assertTrue(result.err.startsWith("error: ${option == "-z" ? "gridsize" : "scale"} must be a positive number"))
            }
        }
        assertEquals(3, run().code)
        assertEquals(3, run(file, file).code)
        assertEquals(4, run(new File(folder.root, "missing.jff").path).code)
        assertEquals(5, run(machine("fa", "<state>")).code)
        assertEquals(6, run(machine("mealy", "")).code)
    }
}
