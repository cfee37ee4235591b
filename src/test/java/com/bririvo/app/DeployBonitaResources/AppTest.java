/*
 * Runs the deploy tool end to end against one engine process that all tests share. Each test
 * writes items and archives into the shared folder, calls run, then checks the exit code, the
 * console output and the engine lines printed meanwhile. The engine keeps its pages, processes and
 * id counter across tests, so resource names stay distinct and ids are read back from those lines.
 */
package com.bririvo.app.DeployBonitaResources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test for each thing the tool does, then the error paths it rests on. App runs as a user runs it,
 * in a child JVM, against the engine stand-in of stubs/ started as the README says.
 */
class AppTest {
	/**
	 * The java launcher of the JVM running the tests, so the engine and every App run use the same
	 * Java.
	 */
	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * One engine and one reader on its output serve every run, which drains the lines printed
	 * meanwhile.
	 */
	private static Process engine;
	private static BufferedReader engine_out;
	private static String base_url;
	/**
	 * Static, so JUnit makes one folder for the whole class; a file name used twice is overwritten
	 * by the later write.
	 */
	@TempDir
	static Path dir;

	/** What one run printed and exited with, and the changes the engine printed meanwhile. */
	record Run(int code, String out, String changes) {}

	@BeforeAll
	static void startEngine() throws IOException {
		// Port 0 takes a free port; admin with secret is the only login the engine accepts.
		engine = new ProcessBuilder(JAVA, "stubs/BonitaEngineStandIn.java", "0", "admin", "secret").redirectErrorStream(true).start();
		engine_out = new BufferedReader(new InputStreamReader(engine.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the engine listens, and consumes this line so no run counts it as a change.
		String first_line = engine_out.readLine();
		base_url = first_line.substring(first_line.indexOf("http://"));
	}

	@AfterAll
	static void stopEngine() {
		engine.destroy();
	}

	/**
	 * Starts App in a fresh JVM with the test class path, so exit codes and console output come
	 * back as a user sees them.
	 */
	private static Run run(String stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"), App.class.getName()));
		cmd.addAll(List.of(args));
		Process app = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing stdin makes any prompt past the given lines read end of input instead of
		// blocking.
		try (OutputStream in = app.getOutputStream()) {
			in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		// Reading all output before waitFor keeps a full pipe from stalling the child.
		String out = new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int code = app.waitFor();
		// The engine prints each change before it answers, so they are all waiting here now.
		StringBuilder changes = new StringBuilder();
		// ready never blocks, so the loop stops once nothing is buffered; a run with no engine
		// changes gives "".
		while (engine_out.ready())
			changes.append(engine_out.readLine()).append('\n');
		return new Run(code, out, changes.toString());
	}

	/** One configuration item; a null pwd leaves it out of auth. */
	private static String item(String name, String version, String type, String file, String user, String pwd) {
		// Values go in unescaped, so none may hold a quote or backslash; pwd null gives
		// "auth":{"name":"admin"}}, pwd "x" gives "auth":{"name":"admin","pwd":"x"}}.
		return String.format("{\"name\":\"%s\",\"version\":\"%s\",\"type\":\"%s\",\"file\":\"%s\",\"base_engine_url\":\"%s\",\"auth\":{\"name\":\"%s\"%s}}",
				name, version, type, file, base_url, user, pwd == null ? "" : ",\"pwd\":\"" + pwd + "\"");
	}

	private static String file(String name, String content) throws IOException {
		return Files.writeString(dir.resolve(name), content).toString();
	}

	private static String zip(String name, String entry, String content) throws IOException {
		Path path = dir.resolve(name);
		// Closing the stream completes the archive before its path is returned.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return path.toString();
	}

	private static String page(String display_name) throws IOException {
		// For "Sales Report": name=custompage_salesreport, displayName=Sales Report.
		return zip(display_name + ".zip", "page.properties", "name=custompage_" + display_name.replace(" ", "").toLowerCase() + "\ndisplayName=" + display_name + "\n");
	}

	private static String bar(String name, String version) throws IOException {
		// For ("Invoice", "1.0") this writes Invoice--1.0.bar, whose process-design.xml carries
		// the name and version the engine records.
		return zip(name + "--" + version + ".bar", "process-design.xml", "<processDefinition name=\"" + name + "\" version=\"" + version + "\"/>");
	}

	@Test
	void deployAllDeploysEveryResourceFromTheFileAndSumsUp() throws Exception {
		String cfg = file("all.json", "[" + String.join(",",
				item("Hello", "", "custompage", page("Hello"), "admin", "secret"),
				item("ACME", "", "org", file("acme.xml", "<organization/>"), "admin", "secret"),
				item("Model", "", "bdm", zip("bdm.zip", "bom.xml", "<businessObjectModel/>"), "admin", "secret"),
				item("Invoice", "1.0", "process", bar("Invoice", "1.0"), "admin", "secret")) + "]");

		Run all = run("", "-cfg", cfg, "-r", "all");

		assertEquals(0, all.code(), all.out());
		// "failed" is four letters shorter than "successful", so five spaces after its colon line
		// the numbers up.
		assertTrue(all.out().contains("Total number of successful deployments: 4\nTotal number of failed deployments:     0\n"), all.out());
		// A process is reported as name-version, here Invoice-1.0, other types by bare name, in
		// configuration order.
		assertTrue(all.out().contains("SUCCESS | Name: Hello\n        | Type: custompage\nSUCCESS | Name: ACME\n        | Type: org\n"
				+ "SUCCESS | Name: Model\n        | Type: bdm\nSUCCESS | Name: Invoice-1.0\n        | Type: process\n"), all.out());
		// \1 ties the install to the name just uploaded, between pause and resume; \2 ties the
		// enable to the new id, which the shared counter sets.
		assertTrue(all.changes().matches("(?s).*page \\d+ added: Hello\n.*organizationUpload stored acme.xml as tmp_\\S+\\.xml\n"
				+ ".*tenant paused\nfileUpload stored bdm.zip as (tmp_\\S+\\.zip)\nbdm installed from \\1\ntenant resumed\n"
				+ ".*process (\\d+) added: Invoice 1.0\nprocess \\2 ENABLED\n.*"), all.changes());
	}

	@Test
	void deployOneDeploysOnlyTheNamedResourceAndFailsOnAnUnknownName() throws Exception {
		// -cfg here takes the JSON itself, not a path.
		String cfg = "[" + item("Order", "2.0", "process", bar("Order", "2.0"), "admin", "secret") + ","
				+ item("Lonely", "", "restapi", page("Lonely"), "admin", "secret") + "]";

		Run one = run("", "-cfg", cfg, "-r", "Order-2.0");
		// A process is selected as name-version, so bare Order matches nothing and no session is
		// opened.
		Run unknown = run("", "-cfg", cfg, "-r", "Order");

		assertEquals(0, one.code(), one.out());
		assertTrue(one.out().contains("Total number of successful deployments: 1\n"), one.out());
		assertTrue(one.changes().contains("added: Order 2.0\n"), one.changes());
		assertFalse(one.changes().contains("page"), one.changes());
		assertEquals(1, unknown.code(), unknown.out());
		assertTrue(unknown.out().contains("Unable to find the resource Order in the configuration file."), unknown.out());
		assertTrue(unknown.out().contains("FAIL    | Name: Order\n"), unknown.out());
		assertFalse(unknown.changes().contains("session opened"), unknown.changes());
	}

	@Test
	void configurationThatDoesNotParseExitsMinusOne() throws Exception {
		Run bad = run("", "-cfg", "[{\"name\": ", "-r", "all");

		// A status of -1 reaches the parent as 255, its low eight bits.
		assertEquals(255, bad.code(), bad.out());
		assertTrue(bad.out().contains("Unable to parse the configuration file."), bad.out());
	}

	@Test
	void passwordsAreAskedOncePerUserAndAConflictDeploysNothing() throws Exception {
		String org = file("pwd.xml", "<organization/>");

		// Stdin answers admin, then guest; Org2 reuses the answer for admin, so only two prompts
		// appear.
		Run asked = run("secret\nwrong\n", "-cfg", "[" + item("Org1", "", "org", org, "admin", null) + ","
				+ item("Org2", "", "org", org, "admin", null) + "," + item("Org3", "", "org", org, "guest", null) + "]", "-r", "all");
		Run conflict = run("", "-cfg", "[" + item("Org4", "", "org", org, "admin", "secret") + ","
				+ item("Org5", "", "org", org, "admin", "other") + "]", "-r", "all");

		assertEquals(1, asked.code(), asked.out());
		// Limit -1 keeps trailing pieces, so pieces minus one counts the prompts.
		assertEquals(1, asked.out().split("Enter the password for admin: ", -1).length - 1, asked.out());
		assertTrue(asked.out().contains("Enter the password for guest: "), asked.out());
		assertTrue(asked.out().contains("auth password: ******\n"), asked.out());
		assertFalse(asked.out().contains("secret"), asked.out());
		assertTrue(asked.out().contains("SUCCESS | Name: Org1\n        | Type: org\nSUCCESS | Name: Org2\n"), asked.out());
		assertTrue(asked.out().contains("FAIL    | Name: Org3\n"), asked.out());
		// 253 is -3; the conflict stops the run before any login, so the engine prints no lines.
		assertEquals(253, conflict.code(), conflict.out());
		assertTrue(conflict.out().contains("There was a password conflict in the configuration for the user admin."), conflict.out());
		assertEquals("", conflict.changes());
	}

	@Test
	void commandLineWithoutAResourceShowsTheHelp() throws Exception {
		Run missing = run("", "-cfg", "[]");

		// 254 is -2 as the parent sees it.
		assertEquals(254, missing.code(), missing.out());
		assertTrue(missing.out().contains("Missing required option: r"), missing.out());
		assertTrue(missing.out().contains("usage: "), missing.out());
	}

	@Test
	void loginLogsOutAfterwardsAndFailsOnBadCredentialsOrAnUnknownType() throws Exception {
		String org = file("login.xml", "<organization/>");

		Run login = run("", "-cfg", "[" + item("Good", "", "org", org, "admin", "secret") + ","
				+ item("Bad", "", "org", org, "guest", "wrong") + "," + item("Odd", "", "nope", org, "admin", "secret") + "]", "-r", "all");

		// Two failures, Bad and Odd, give 2; a single failed item gives 1 in the other tests.
		assertEquals(2, login.code(), login.out());
		assertTrue(login.out().contains("admin has been successfully logged out."), login.out());
		// The whole log is one admin session with one upload; the refused login for guest prints
		// nothing on the engine.
		assertTrue(login.changes().matches("session opened for admin\norganizationUpload stored login.xml as \\S+\nsession closed\n"), login.changes());
		assertTrue(login.out().contains("Failed to log in guest\n"), login.out());
		assertTrue(login.out().contains("Invalid resource type: nope\n"), login.out());
	}

	@Test
	void pageIsAddedThenUpdated() throws Exception {
		// Ten other pages found by the same search come first, so the page is on the second page of it.
		StringBuilder cfg = new StringBuilder("[");
		for (int month = 1; month <= 10; month++)
			cfg.append(item("Sales Report " + month, "", "custompage", page("Sales Report " + month), "admin", "secret")).append(",");
		// Highest id, and the engine lists matches in id order, so with ten per page it is the
		// eleventh match, at p=1.
		cfg.append(item("Sales Report", "", "custompage", page("Sales Report"), "admin", "secret")).append("]");

		Run added = run("", "-cfg", cfg.toString(), "-r", "all");
		Run updated = run("", "-cfg", cfg.toString(), "-r", "Sales Report");

		assertEquals(0, added.code(), added.out());
		// With no matching line, id would be the whole log and the next checks would fail.
		String id = added.changes().replaceAll("(?s).*page (\\d+) added: Sales Report\n.*", "$1");
		assertEquals(0, updated.code(), updated.out());
		assertTrue(updated.out().contains("Updating the resource named Sales Report with an id of " + id + "\n"), updated.out());
		assertTrue(updated.changes().contains("page " + id + " updated: Sales Report\n"), updated.changes());
		assertFalse(updated.changes().contains("added"), updated.changes());
	}

	@Test
	void bdmResumesTheTenantWhenTheUploadFails() throws Exception {
		// A missing archive makes the upload fail after the pause.
		Run failed = run("", "-cfg", "[" + item("Gone", "", "bdm", dir.resolve("missing.zip").toString(), "admin", "secret") + "]", "-r", "Gone");

		assertEquals(1, failed.code(), failed.out());
		assertTrue(failed.changes().contains("tenant paused\ntenant resumed\n"), failed.changes());
	}

	@Test
	void processPresentIsRefusedWithoutOverwriteAndReplacedWithIt() throws Exception {
		String cfg = "[" + item("Claim", "1.0", "process", bar("Claim", "1.0"), "admin", "secret") + "]";

		Run created = run("", "-cfg", cfg, "-r", "Claim-1.0");
		// The second run without -o finds Claim 1.0 present and must leave the engine unchanged.
		Run refused = run("", "-cfg", cfg, "-r", "Claim-1.0");
		Run replaced = run("", "-cfg", cfg, "-r", "Claim-1.0", "-o");

		assertEquals(0, created.code(), created.out());
		String id = created.changes().replaceAll("(?s).*process (\\d+) added: Claim 1.0\n.*", "$1");
		assertEquals(1, refused.code(), refused.out());
		assertTrue(refused.out().contains("The process Claim-1.0 already exists on the engine and will not be overwritten."), refused.out());
		assertFalse(refused.changes().contains("process"), refused.changes());
		assertEquals(0, replaced.code(), replaced.out());
		// Disable comes before delete, since the engine refuses to delete an enabled process.
		assertTrue(replaced.changes().matches("(?s).*process " + id + " DISABLED\nprocess " + id + " deleted\n"
				+ ".*process (\\d+) added: Claim 1.0\nprocess \\1 ENABLED\n.*"), replaced.changes());

		// Ten more versions put the last one past the first page of the search.
		StringBuilder versions = new StringBuilder("[");
		for (int version = 2; version <= 11; version++)
			versions.append(version == 2 ? "" : ",").append(item("Claim", version + ".0", "process", bar("Claim", version + ".0"), "admin", "secret"));
		Run eleventh = run("", "-cfg", versions + "]", "-r", "all");

		// All ten must deploy even though a search for Claim then returns more than ten processes.
		assertEquals(0, eleventh.code(), eleventh.out());
	}
}
