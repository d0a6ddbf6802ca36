/*
 * Runs Version.main with System.out captured and checks what it prints for no argument, for "tag",
 * and for any other argument.
 */
package agent.messaging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class VersionTest {

    private String run(String... args) {
	PrintStream out = System.out;
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	System.setOut(new PrintStream(buffer));
	try {
	    Version.main(args);
	} finally {
	    // Restored in finally, so a throwing main does not leave later tests writing into the
	    // buffer.
	    System.setOut(out);
	}
	// Trimming drops the line end, so an argument that prints nothing compares equal to "".
	return buffer.toString().trim();
    }

    @Test
    public void printsReleaseLineAndTag() {
	assertEquals("Release 3.1.0, Build 392 Date: 2000/11/10", run());
	assertEquals("3_1_0_392", run("tag"));
	assertEquals("", run("other"));
    }
}
