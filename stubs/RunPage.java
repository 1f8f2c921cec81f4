// Stand-in for the ColdFusion server's page request: boots Lucee's tag engine in this JVM, runs
// the .cfm page named by the first argument (its output goes to standard output) and ends the
// JVM, which Lucee's own threads would otherwise keep alive.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lucee.runtime.script.CFMLTagEngineFactoryImpl;

public class RunPage {

	public static void main(String[] args) {
		int status = 0;
		try {
			new CFMLTagEngineFactoryImpl().getScriptEngine().eval(
					new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			status = 1;
		}
		System.out.flush();
		System.exit(status);
	}
}
