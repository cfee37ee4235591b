/*
 * Command-line deployer that reads a JSON array of resource definitions, either from a file or
 * given directly as the argument, and deploys one named resource or all of them. main runs the
 * steps in a fixed order: it defines the options, parses the arguments into cmd_vals, loads the
 * configuration, checks for password conflicts, asks for passwords, then deploys. Each deployment
 * outcome goes through addResult, which updates the shared results list and counters that
 * outputSummary prints. The process exit code is the failure count, or a negative setup error code
 * if a setup step failed.
 */
package com.bririvo.app.DeployBonitaResources;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This application forms a lightweight command line client that deploys the
 * resources declared in a configuration to a Bonita BPM engine.
 */
public class App
{
	/**
	 * One row of the deployment summary. It is a non-static inner class, so each instance needs an
	 * enclosing App; addResult supplies it.
	 */
	public class OutputResult
	{
        private static final String SUCCESS_STR = "SUCCESS";
        /**
         * Padded to the seven characters of SUCCESS_STR so the "|" columns in outputSummary line
         * up; SPACER_STR has the same width for the Type line.
         */
        private static final String FAILURE_STR = "FAIL   ";
        private static final String SPACER_STR  = "       ";

	    private String name;
	    private boolean result;
	    private String type;
	    private String result_str;

	    public OutputResult ()
	    {}

	    public OutputResult (String name, boolean result, String type)
	    {
	    	setOutputResult (name, result, type);
	    }


		public String getName()
		{
		    return name;
		}
		public void setName(String name)
		{
		    this.name = name;
		}
		public String getType()
		{
		    return type;
		}
		public void setType(String type)
		{
		    this.type = type;
		}
		public boolean isResult()
		{
		    return result;
		}
		/**
		 * Also sets result_str from the flag, so the two fields stay consistent unless
		 * setResult_str is called directly afterwards.
		 */
		public void setResult(boolean result)
		{
		    this.result = result;
			if (result)
				setResult_str (SUCCESS_STR);
			else
				setResult_str (FAILURE_STR);
		}
		public String getResult_str()
		{
		    return result_str;
		}
		public void setResult_str(String result_str)
		{
		    this.result_str = result_str;
		}
		
		public void setOutputResult (String name, boolean result, String type)
		{
			setResult (result);
			setName (name);
			setType (type);
		}
	}
	
	/**
	 * Static and also read by BonitaEngineConnection.println, so one switch prefixes every console
	 * line from both classes with the runtime class name.
	 */
	public static boolean showClassNameOnConsole = false;
	/**
	 * Setup errors are negative so they cannot be confused with the failure count, which addResult
	 * keeps zero or above and which main otherwise uses as the exit code.
	 */
	private static final int ERR_NONE = 0;
	private static final int ERR_FETCHING_OR_PARSING_CONFIG = -1;
	private static final int ERR_COMMAND_LINE_ARGS = -2;
	private static final int ERR_USER_PASSWORD_CONFLICT = -3;
	private static final int ERR_CONSOLE = -4;
	private Options cli_options;
	private Option cfg_file;
	private Option rsrc;
	private Option overwrite_process;
    private CommandLine cmd_vals;
    private ArrayList<OutputResult> results = new ArrayList<OutputResult> ();
    private int running_success_cnt;
    /**
     * Both counters start at zero; running_success_cnt is zeroed in the constructor instead of
     * here.
     */
    private int running_fail_cnt = 0;


    public static void main( String[] args )
    {
    	String conflicted_user = null;
        App app = new App ();
        Config cfg;
        ConfigItem rsrc_cfg;
    	String  cfg_contents;
    	String rsrc_name;
    	Gson json_parser;
    	ConfigItem  items[] = null;
    	ArrayList<ConfigItem> rsrc_list;
    	Map<String, ConfigItem> rsrc_map;
    	int error_val = ERR_NONE;
    	boolean passwords_ok;
        
        // initCli must come before parseCommandLine, and parsing must come before fetchConfigFile
        // and the option checks, because all of them read cli_options or cmd_vals.
        app.initCli ();
        app.parseCommandLine (args);
        cfg_contents = app.fetchConfigFile ();
        json_parser = new Gson ();
        cfg = new Config ();
        if (app.cmd_vals.hasOption(app.overwrite_process.getOpt()))
        	cfg.setOverwriteProcesses (true);
        
        try {
        	// Gson needs a top-level JSON array here; a single object or malformed text raises
        	// JsonSyntaxException, leaves items null and skips the password and deploy steps.
        	items = json_parser.fromJson(cfg_contents, ConfigItem[].class);
        } 
        catch (JsonSyntaxException e)
        {
        	app.println ("Unable to parse the configuration file.");
        	app.println ("    Error: " + e.getMessage());
        	error_val = ERR_FETCHING_OR_PARSING_CONFIG;
        }
        
        if (items != null)
        {
        	rsrc_list = new ArrayList<ConfigItem> ( Arrays.asList(items) );
        	cfg.setRsrcs(rsrc_list);
        	// A non-null return names a user whose password entries conflict; in that case nothing
        	// is deployed and the exit code is ERR_USER_PASSWORD_CONFLICT.
        	conflicted_user = cfg.initPwdMgr ();
        	if (conflicted_user != null)
        	{
        		app.println ("There was a password conflict in the configuration for the user " + conflicted_user + ".");
        		error_val = ERR_USER_PASSWORD_CONFLICT;
        	}
        }
        
        // Deployment runs only if there is no conflict and at least one resource was parsed.
        if ((conflicted_user == null) && (cfg.getRsrcs().size() > 0))
        {
           // "r" is a required option, so parsing has already exited if it was missing and
           // rsrc_name is non-null here.
           rsrc_name = app.cmd_vals.getOptionValue("r");
           passwords_ok = true;
           // The keyword "all" matches in any letter case; any other value is looked up as an
           // exact map key, which for processes is "<name>-<version>".
           if (rsrc_name.toLowerCase().equals("all"))
           {	        
        	   // Passwords for every resource are collected before the first deploy, so a console
        	   // failure cancels the whole batch and no result is recorded.
        	   try { cfg.requestPwdsFromUsers(); }
        	   catch (IOException e) {
        		   ConfigItem.displaySuccessOrFail ("Console IO exception.", false, app.getClass().getName());
        		   passwords_ok = false;
        		   error_val = ERR_CONSOLE;
        	   }
        	   
        	   if (passwords_ok)
        	   {
		           app.println ("*********************** Starting to deploy all " + cfg.getRsrcs().size() + " resources ***********************");
		           for (ConfigItem item : cfg.getRsrcs()) 
		           {
		        	   // A JSON array may contain null elements, for example [{...}, null]; each
		        	   // one is counted as a failure named "null" so the loop can go on.
		        	   if (item != null)
		        	   {
		               		app.addResult (item.getConcatNameVer(), item.deploy (cfg.isOverwriteProcesses()), item.getType());
		               }
		        	   else {
		        		    ConfigItem.displaySuccessOrFail ("item is null", false, app.getClass().getName());
		        		    app.addResult ("null", false, "null");
		        	   }
		               
		           }
		           app.println ("*********************** Completed deploying all resources ***********************");
        	   }
           }
           else {
        	   rsrc_map = cfg.genResourceMap ();
        	   app.println ("Fetching config for resource: " + rsrc_name);
               rsrc_cfg = rsrc_map.get(rsrc_name);
               if (rsrc_cfg != null)
               {
               	   try { cfg.requestPwdFromUser(rsrc_cfg); }
               	   catch (IOException e) {
               		   ConfigItem.displaySuccessOrFail ("Console IO exception.", false, app.getClass().getName());
               		   passwords_ok = false;
               		   error_val = ERR_CONSOLE;               		   
               	   }
               	   
            	   if (passwords_ok)
            		   app.addResult (rsrc_cfg.getConcatNameVer(), rsrc_cfg.deploy (cfg.isOverwriteProcesses()), rsrc_cfg.getType());
               }
               else {
            	   app.println ("Unable to find the resource " + rsrc_name + " in the configuration file.");
            	   app.println ("If " + rsrc_name + " is a process, the -r (--resource) command line argument");
            	   app.println ("must have a dash followed by the version appended to the name.  <process name>-<process version>");
            	   ConfigItem.displaySuccessOrFail (rsrc_name, false, app.getClass().getName());
            	   // An unknown resource counts as a failed deployment, so the process exits with
            	   // 1 and not 0.
            	   app.addResult (rsrc_name, false, "null");
               }
           }
	       app.outputSummary ();
        }
        
        // Example: 4 deployments with 1 failure exit with 1; a password conflict exits with -3
        // whatever the counters hold.
        if (error_val == ERR_NONE)
        	System.exit(app.running_fail_cnt);
        else
        	System.exit(error_val);
    }
    
    public App() {
    	running_success_cnt = 0;
    }
    
    public void println (String str)
    {
    	String className = "";
    	
    	if (showClassNameOnConsole) {
	    	Class<? extends Object> the_class = this.getClass();
	    	className = the_class.getName() + ": ";
	    }
    	System.out.println(className + str);
    }
    
    public void initCli ()
    {
    	cli_options = new Options ();
    	
        // The cfg value is read first as a file path; if that fails, fetchConfigFile treats the
        // same string as inline JSON.
        cfg_file = new Option ("cfg", "configuration", true, "Configuration file containing the resource definitions.  Alternatively, this may be a direct string of JSON.  If it is direct JSON the string should be surrounded by double quotes and the name value pairs can use either single quotes or escaped double quotes."); 
        // Required options make DefaultParser throw ParseException when they are absent, which
        // parseCommandLine turns into a help text and exit.
        cfg_file.setRequired(true);
        cli_options.addOption(cfg_file);

        rsrc = new Option ("r", "resource", true, "The name of the resource to deploy as declared in the configuration file. This can also be \"all\" to deploy all resources contained in the configuration.  If the resource is of type Process then this should be a concatenation of the name and the version with a dash between them (<process name>-<process version>).");
        rsrc.setRequired(true);
        cli_options.addOption(rsrc);

        overwrite_process = new Option ("o", "overwrite", false, "Will overwrite a process with the same name and version if it already exists on the engine."); 
        cli_options.addOption(overwrite_process);
    }
    
    public void parseCommandLine (String[] args)
    {
        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();

        try {
            // On failure the process exits with ERR_COMMAND_LINE_ARGS, so cmd_vals is always set
            // when this method returns.
            cmd_vals = parser.parse( cli_options, args);
        }
        catch (ParseException e) {
            System.out.println( e.getMessage() );
            formatter.printHelp( "Deploy Bonita Resources.  Refer to the document, UsingDeployBonitaResources.docx", cli_options );
            System.exit( ERR_COMMAND_LINE_ARGS );
        }        	
    }

    public String fetchConfigFile ()
    {
        byte[] encoded = null;
        String direct_json = null;

    	try {
    		// The bytes are later decoded with the platform default charset by new
    		// String(encoded).
    		encoded = Files.readAllBytes(Paths.get(cmd_vals.getOptionValue("cfg")));
    	}
    	catch (IndexOutOfBoundsException e) {
        	println ("The file " + cmd_vals.getOptionValue("cfg") + " appears to be corrupted.");
        	println ("    Error: " + e.getMessage());
    	}
    	catch (IOException e) {
        	println ("The cfg argument does not appear to be a file.");
        	println ("    " + e.getMessage());
        	println ("Attempting to parse the cfg argument as JSON.");
        	direct_json = cmd_vals.getOptionValue("cfg");
    	}
    	catch (InvalidPathException e) {
        	println ("The cfg argument does not appear to be a path.");
        	println ("    " + e.getMessage());
        	println ("Attempting to parse the cfg argument as JSON.");
        	direct_json = cmd_vals.getOptionValue("cfg");
    	}
    	// encoded stays null either after a fallback, which returns the raw argument, or after
    	// IndexOutOfBoundsException, which returns null because direct_json was never set.
    	if (encoded == null)
    		return direct_json;
    	return new String(encoded);
    }
    
    public void outputSummary ()
    {
    	println (" ");
    	println ("*************  Summary results of the deployment.  *************");
    	println ("Total number of successful deployments: " + running_success_cnt);
    	println ("Total number of failed deployments:     " + running_fail_cnt);
    	println ("-------------------------------------------");
    	println ("Individual resource results:");
    	for (OutputResult result : results)
    	{
    		// Each result takes two lines, status plus name, then a spacer plus type.
    		println (result.getResult_str() + " | Name: " + result.getName());
    		println ( OutputResult.SPACER_STR + " | Type: " + result.getType());
    	}
    }
    
    public void addResult (String name, boolean result, String type)
    {
    	// Results keep their call order, which is the order outputSummary prints them; each call
    	// increments exactly one counter.
    	results.add(new OutputResult (name, result, type));
    	if (result)
    		running_success_cnt++;
    	else
    		running_fail_cnt++;
    }
}
