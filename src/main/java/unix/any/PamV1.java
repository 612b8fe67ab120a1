package unix.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.InputFixableStreamReader;
import any.common.ParameterParser;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class is the agent for Unix Pluggable Authentication Modules (PAM) files.<br/>
 * It parses the PAM files given by the FILES parameter. When no files are given it uses:<br/>
 * <ul>
 * <li>On Linux: the PAM configuration files in the /etc/pam.d directory
 * <li>On AIX/HP-UX/Solaris: the PAM configuration file /etc/pam.conf
 * </ul>
 */
public class PamV1 extends CollectorV2 {
   private static final int    RELEASE = 11;
   /**
    * Order is fixed: the stats indices 0 to 3 used in parsePAMFile and the rows of
    * TABLE_DEFINITION rely on it.
    */
   private static final String[] TABLENAME = {"UNIX_PAM_V1", "UNIX_PAM_SKIPPED_LINES_V1", "UNIX_PAM_CRACKLIB_V1", "UNIX_PAM_PWQUALITY_V1"};
   private static final String DESCRIPTION = "Description: Collects attributes of several Pluggable Authentication Module (PAM) files.";
   private static final String PARAMETERS[]={"FILES","EXPAND_INCLUDE_CTRL"};
   private static final String[] COMPATIBLE_OS = {"AIX", "HP-UX", "SUNOS", "LINUX"};

   private static final String DEFAULT_LINUX_PAM_CONFIG_DIRECTORY = "/etc/pam.d";
   private static final String DEFAULT_UNIX_PAM_CONFIG_FILE       = "/etc/pam.conf";
   /**
    * Flag values stored as Short in the IS_ columns.
    */
   private static final short TRUE  = 1;
   private static final short FALSE = 0;
   /**
    * Bound shared by the string column definitions and cutString.
    */
   private static final int MAX_STRING_SIZE = 256;       //truncate strings to comply general any table rules
   
   //Global defaults for password quality checks
   private final Properties pwquolitySystemDefaults= new Properties();
   //Include files already processed, used for loop detection
   private HashSet alreadyProcessed = new HashSet();

   /**
    * Each row lists the columns of the table at the same TABLENAME index. The record arrays built
    * in parsePAMFile must have the same length and order.
    */
   private static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION = {
      {
         new CollectorV2.CollectorTable.Column("FILE_NUMBER", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("ROW_NUMBER", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("SERVICE", Types.VARCHAR, MAX_STRING_SIZE),
         new CollectorV2.CollectorTable.Column("CONFIG_FILENAME", Types.VARCHAR, MAX_STRING_SIZE),
         new CollectorV2.CollectorTable.Column("IS_AUTH", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_ACCOUNT", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_SESSION", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_PASSWORD", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_REQUIRED", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_REQUISITE", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_SUFFICIENT", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_OPTIONAL", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_INCLUDE", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_SUBSTACK", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("IS_BINDING", Types.SMALLINT, 0),
         new CollectorV2.CollectorTable.Column("MODULE_PATH", Types.VARCHAR, MAX_STRING_SIZE),
         new CollectorV2.CollectorTable.Column("MODULE_ARGUMENTS", Types.VARCHAR, MAX_STRING_SIZE)
      },
      {
         new CollectorV2.CollectorTable.Column("SERVICE", Types.VARCHAR, MAX_STRING_SIZE),
         new CollectorV2.CollectorTable.Column("CONFIG_FILENAME", Types.VARCHAR, MAX_STRING_SIZE),
         new CollectorV2.CollectorTable.Column("LINE_NUMBER", Types.INTEGER, 0),
         new CollectorV2.CollectorTable.Column("SKIPPED_LINE", Types.VARCHAR, MAX_STRING_SIZE)
      },
      {
    	  new CollectorV2.CollectorTable.Column("FILE_NUMBER", Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("ROW_NUMBER", Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("SERVICE", Types.VARCHAR, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("RETRY", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("MINLEN", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("DCREDIT", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("UCREDIT", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("LCREDIT", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("OCREDIT", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("REJECT_USERNAME", Types.SMALLINT, 0)
      },
      {
    	  new CollectorV2.CollectorTable.Column("FILE_NUMBER", Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("ROW_NUMBER", Types.SMALLINT, 0),
          new CollectorV2.CollectorTable.Column("SERVICE", Types.VARCHAR, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("MINLEN", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("DCREDIT", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("UCREDIT", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("LCREDIT", Types.INTEGER, MAX_STRING_SIZE),
          new CollectorV2.CollectorTable.Column("OCREDIT", Types.INTEGER, MAX_STRING_SIZE)
      }
   };


   private static Logger log;
   /**
    * Exact, case-insensitive match on os.name. Any other value, including AIX, HP-UX and SunOS,
    * takes the pam.conf path.
    */
   private static final boolean isLinux = System.getProperty("os.name").equalsIgnoreCase("LINUX");

public String[] getCompatibleOS() {
      return COMPATIBLE_OS;
   }

   public int getReleaseNumber() {
      return(RELEASE);
   }

   public String getDescription() {
      return(DESCRIPTION);
   }

   public Vector getParameters() {
      Vector params = new Vector();
      params.addAll(Arrays.asList(PARAMETERS));
      return params;
   }

   /**
    * Returns the table definitions
    */
   public CollectorV2.CollectorTable[] getTables() {
      CollectorV2.CollectorTable[] tables = new CollectorV2.CollectorTable[TABLENAME.length];
      for (int i = 0; i < TABLENAME.length; i++) {
         tables[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
         for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
            tables[i].addColumn(TABLE_DEFINITION[i][j]);
         }
      }
      return tables;
   }

   /**
    * General purpose method to actually collect data.
    */
   public Message[] executeV2() {
      initLog4j();
      log.debug("Release: " + RELEASE);
      log.debug("Start execution");
      Message[] result = null;

      try{
         result=internalExecute();
      }
      catch(CollectorException colE){
         // Collector errors become error messages instead of propagating to the caller.
         return(colE.getErrorMessages(this));
      }
      catch(Exception e){
         return(CollectorException.createErrorMessagesFromException(this, e));
      }
      log.debug("End execution");
      return(result);
   }

   private Object[] processParameters() throws CollectorException{
      //set default FILES value
      String defaultFile = isLinux ? DEFAULT_LINUX_PAM_CONFIG_DIRECTORY : DEFAULT_UNIX_PAM_CONFIG_FILE;

      //Define parameter specifications
      CollectorParameter[] collParam={
         new CollectorParameter(PARAMETERS[0],this,0,0,10,defaultFile),
         new CollectorParameter(PARAMETERS[1],this,0,1,CollectorParameter.BOOLEAN,Boolean.FALSE),
      };

      //Parse the parameters
      ParameterParser paramParser = new ParameterParser(this);
      Hashtable hTable=paramParser.parseParameters(collParam);

      Vector filesVector=(Vector)hTable.get(PARAMETERS[0]);
      Vector expandVector=(Vector)hTable.get(PARAMETERS[1]);

      //For each FILES parameter
      HashSet files = new HashSet();
      Enumeration e = filesVector.elements();

      //Add files name to the files HashSet
      while(e.hasMoreElements()){
        String fileName = (String)e.nextElement();
        // Empty names are dropped, and duplicate paths collapse because File equality compares
        // paths.
        if(fileName != null && fileName.length() > 0){
           File file = new File(fileName);
           files.add(file);
        }
      }
      // Only the first value of EXPAND_INCLUDE_CTRL is used.
      Boolean expandIncludeControlObject = (Boolean) expandVector.get(0);

      return new Object[] {files, expandIncludeControlObject};
   }

   /**
    * Default entry point for collector execution.  Detect and parse all Pluggable Authentication Modules (PAM) configuration files.
    *
    * @return Message[] Pluggable Authentication Modules (PAM) statistics
    */
   public Message[] internalExecute() throws CollectorException {
      Message[] stats = null;
      Vector[] columns = null;
      CollectorV2.CollectorTable[] tables = null;
      String[] headers = null;

      entry(this, "internalExecute");

      //Create column headers
      tables = getTables();
      columns = new Vector[TABLENAME.length];

      //Create Message array
      stats = new Message[TABLENAME.length];

      //Get parameters
      Object[] parameters = processParameters();
      HashSet files = (HashSet) parameters[0];
      Boolean expandIncludeControlObject = (Boolean) parameters[1];
      boolean expandIncludeControl = expandIncludeControlObject.booleanValue();

      //Prepare dataVectors for all messages
      for (int i = 0; i < TABLENAME.length; i++) {
          stats[i] = new Message(TABLENAME[i]);
          columns[i] = tables[i].getColumns();
          headers = new String[columns[i].size()];
          for (int j = 0; j < columns[i].size(); j++) {
             headers[j] = ((CollectorV2.CollectorTable.Column) columns[i].elementAt(j)).getName();
          }
          // The first element of every data vector is the header row of column names; data rows
          // follow.
          stats[i].getDataVector().addElement(headers);
      }

      try{
         //Get default values for pwquality properties from /etc/security/pwquality.conf file, on
         //every platform, before any pam_pwquality line needs them
         initPwqualitySystemDefaults();
         if(isLinux){
            //Get all files using the files-names in the files HashSet
            files = getFileNames(files, new HashSet());
            //Remove all files who has a link pointed on it
            deletePointedByLinkFiles(files);
            // By this point directories have been expanded, so link detection has seen every file,
            // and link targets have been dropped.
            log.debug("Number of configuration files found: " + files.size());
            int i = 0;
            //For each file found
            for (Iterator list = files.iterator(); list.hasNext();) {
               //Increment the fileNumber
               i += 1;
               //Clean HashedSet to avoid loop detection issue. It contains processed include files.
               alreadyProcessed.clear();
               File file = (File)list.next();
               // FILE_NUMBER follows HashSet iteration order, not path order.
               parsePAMFile(i, file, stats,expandIncludeControl);
            }//for
         }
         else{
            int i = 0;
            //For each file found
            for (Iterator list = files.iterator(); list.hasNext();) {
              File file = (File)list.next();
              //if the file does not exist we add a warning message in output
              if(!file.exists()){
                log.debug("File " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "] doesn't exist");
                logMessage("HCVHC0011W", "com.ibm.jac.msg.CollectorMessages", "File {0} does not exist.",
                       new Object[] {file.getAbsolutePath()});
                // Missing files are skipped before numbering, so FILE_NUMBER has no gaps. On Linux
                // getFileNames has already dropped them.
                continue;
              }
              //Increment the fileNumber
              i += 1;
              //Clean HashedSet to avoid loop detection issue. It contains processed include files.
              alreadyProcessed.clear();
              log.debug("About to process file: " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "]");
              parsePAMFile(i, file, stats, expandIncludeControl);
            }//for
         }
      }
      catch (Exception e){
         log.debug("Exception: ", e);
         stackTrace(e, this, "internalExecute");
         exit(this, "internalExecute");
         // Any failure here drops all rows collected so far; only the exception class name reaches
         // the error message.
         throw new CollectorException("HCVHC0000E", "com.ibm.jac.msg.CollectorMessages",
                 "The {0} collector encountered an exception in the {1} method." +
                 "The exception that was not handled: {2}.", new Object[]{"unix.any.PamV1", "internalExecute", e.getClass().getName()});
      }

      exit(this, "internalExecute");
      return(stats);
   }



   /**
    * Reads key=value lines from /etc/security/pwquality.conf, then forces each of the five checked
    * keys to an integer string. Missing or unparsable values become 9 for minlen and 1 for the
    * rest. A missing or unreadable file is only logged. Example: "minlen = 12" stores minlen as
    * "12"; "minlen=abc" ends as "9".
    */
   private void initPwqualitySystemDefaults() {
	   Path pwqualityGlobalPropertyFile = Paths.get("/etc/security/pwquality.conf");
	   try (Stream<String> lines = Files.lines(pwqualityGlobalPropertyFile)) {
		   //Read file
		   //Filter out comment lines
		   //Filter only 'key=value' lines
		   lines
		   		.map(String::trim)
		   		.filter(line -> !line.startsWith("#") && line.contains("=") && line.split("=").length==2)
		   		.forEach(line->{
		   			//If line filter correctly then set value into property object
		   			String[] keyValue = line.split("=");
		   			// Only lines that split into exactly two parts get here. A later line for the
		   			// same key overwrites an earlier one.
		   			pwquolitySystemDefaults.setProperty(keyValue[0].trim(), keyValue[1].trim());
		   		});
	   } catch (Exception e) {
		   log.debug("Error occure while parsing /etc/security/pwquality.conf file. Setting default pwquality global properties.",e);
	   }
	   log.debug(pwquolitySystemDefaults);

	   //Check pwquality system defaults
	   List<String> validProperties = Arrays.asList("minlen","dcredit","ucredit","lcredit","ocredit");
	   for(String validPropertyName:validProperties) {
		   String pwqPropertyValue = pwquolitySystemDefaults.getProperty(validPropertyName);
		   String defaultPwqPropertyValue=(validPropertyName.equals("minlen")? "9":"1");
		   try {
			   // new Integer(null) also throws NumberFormatException, so an absent key takes the
			   // default the same way as a malformed one.
			   new Integer(pwqPropertyValue);
		   } catch (Exception e) {
			   log.debug("Incorrect value for pwquolity global property: " + validPropertyName + ", value: " + pwqPropertyValue);
			   log.debug("Initialize default value: " + defaultPwqPropertyValue);
			   pwqPropertyValue = defaultPwqPropertyValue;
		   }
		   log.debug("Set " + validPropertyName + " = " + pwqPropertyValue);
		   pwquolitySystemDefaults.setProperty(validPropertyName, pwqPropertyValue);
	   }

   }

   /**
    * Create a PAM library object for each valid configuration line in the PAM file.
    * @param fileNumber
    * @param file
    * @param stats
    * @param expandIncludeControl
    */
   private void parsePAMFile(int fileNumber, File file, Message[] stats,
		   boolean expandIncludeControl){
      parsePAMFile(fileNumber, file, stats, null, null, expandIncludeControl);
   }

   /**
    * Absolute names are used as given. Other names are tried under /lib/security,
    * /usr/lib/security and then the directory of currentFile, and the first regular file wins.
    * Returns null when nothing is found.
    */
   private File findModuleFile(File currentFile, String name) {
         File moduleFile = null;

         log.debug("Checking if module path '" + name + "' is absolute.");
         if (!name.startsWith("/")) {
            log.debug("Module path '" + name + "' is NOT absolute.");
            File parentFile = currentFile.getParentFile();
            ArrayList roots = new ArrayList();
            roots.add("/lib/security");
            roots.add("/usr/lib/security");

            if (parentFile != null) {
               String parentName = parentFile.getAbsolutePath();
               roots.add(parentName);
            } else {
               log.debug("Geting parent of '" + currentFile + "' failed - skipping current directory in searching.");
            }

            for (Iterator i = roots.iterator(); i.hasNext();) {
               String parent = (String) i.next();
               log.debug("Checking for module path '" + name + "' in '" + parent + "'.");
               moduleFile = new File(parent, name);
               log.debug("Checking if normal file '" + moduleFile + "' exists.");
               if (moduleFile.isFile()) {
                  log.debug("Module '" + moduleFile + "' found.");
                  break;
               } else {
                  log.debug("Module '" + moduleFile + "' NOT found.");
                  moduleFile = null;
               }
            }

         } else {
            log.debug("Module path '" + name + "' is absolute.");
            moduleFile = new File(name);
            log.debug("Checking if normal file '" + moduleFile + "' exists.");
            if (moduleFile.isFile()) {
               log.debug("Module '" + moduleFile + "' found.");
            } else {
               log.debug("Module '" + moduleFile + "' NOT found.");
               moduleFile = null;
            }
         }

         if (moduleFile != null) {
            log.debug("Returning module file with canonical path '" + moduleFile.getAbsolutePath() + "'.");
            return moduleFile;
         } else {
            log.debug("Module  '" + name + "' included from '" + currentFile + "' NOT found.");
            return null;
         }
   }


   /**
    * includedName is the name from the directive and includingFile is the file that holds it. A
    * name already in alreadyProcessed is only logged as a loop. A name that cannot be found gets a
    * UNIX_PAM_SKIPPED_LINES_V1 row with line number 0 and the name in the SKIPPED_LINE column.
    */
   private void processInclude(int fileNumber, String includedName, File includingFile, Message[] stats, String service, String type, 
		   						boolean expandIncludeControl) throws IOException {
	  if (!alreadyProcessed.contains(includedName)) {
         File moduleFile = findModuleFile(includingFile, includedName);
         //Is the included file exists in the real world ?
         if (moduleFile != null) {
            parsePAMFile(fileNumber, moduleFile, stats, service, type, expandIncludeControl);
         } else {
        	//Log skipping analysing of included file
            log.debug("Skipping analysing of '" + includedName + "' included from '" + includingFile + "'.");
            //Add special skippedLine to the message UNIX_PAM_SKIPPED_LINES_V1
            proceedInvalidLine("File '" + includedName + "' included from '" + includingFile + "' NOT found", stats[1].getDataVector(),
                    includedName, 0, service, includingFile.getCanonicalPath());
         }
      } else {
    	 //We have found a looping 'include' chain 
         log.warn("Looping 'include' chain found: " + includedName);
      }
   }

   /**
    * alternateName and desiredType are null for top-level files. For included files alternateName
    * carries the including line's service. desiredType carries the type of an include control line,
    * and only lines of that type are recorded; it stays null for an @include line.
    */
   private void parsePAMFile(int fileNumber, File file, Message[] stats, String alternateName, String desiredType,
		   					boolean expandIncludeControl){
      log.debug( "Parsing file '" + file + "'" );
      // Entries are simple file names. processInclude compares the include name against them to
      // stop include loops, and internalExecute clears the set before each top-level file, so a
      // file included from two top-level files is parsed once for each.
      alreadyProcessed.add(file.getName());

      BufferedReader input = null;
      InputFixableStreamReader inputFixableStream = null;
      String line = null;
      String type = null;
      String control = null;
      String prevLine = "", module = null;
      StringBuffer args = null;
      StringTokenizer st = null;
      Object[] record = null;
      String COMMENT_CHAR = "#", CONTINUATION_CHAR = "\\";
      char REPLACEMENT_CHAR = '?';
      int i = 0, nbErrors = 0, nbTokens = 0, lineCount = 0;
      boolean validEntry = false;
      //Logical line number within the service file
      int lineCountInfo = 0;

      entry(this, "parsePAMFile");
      try {
         try {
            //Create a File input stream.
            inputFixableStream = new InputFixableStreamReader(new FileInputStream(file), REPLACEMENT_CHAR);
            input = new BufferedReader(inputFixableStream);
         } catch (Exception e) {
            logMessage("HCVHC0022W", "com.ibm.jac.msg.CollectorMessages", "An error occurred opening the file {0}.",
                       new Object[] {file.getAbsolutePath()});
            // The finally block below still calls exit for this early return; input is null then.
            return;
         }

         //Read Line by Line, unless it's a comment
         while((line = input.readLine()) != null) {
          log.debug("Line read: '" + line + "'");
          // Physical line counter that also counts blank, comment and continued lines. The
          // skipped-lines table and the warnings report this number, not ROW_NUMBER.
          lineCount += 1;
          i = 0;
          line = line.trim();
          //Handle line continuation charater
          if (prevLine.length() > 0) {
            line = prevLine + line;
            prevLine = "";
          }
          // Runs after joining, so a continued line that begins with "#" is kept as data. Only a
          // "#" at the start of the whole logical line marks a comment, and a "#" later in a line
          // stays among the tokens.
          if (line.length() == 0 || line.startsWith(COMMENT_CHAR)) {
            // A malformed character in a skipped line must not mark the next line as malformed.
            nbErrors = inputFixableStream.getNumberOfErrors();
            continue;
          }
          if (line.endsWith(CONTINUATION_CHAR)) {
            // The backslash is dropped but no space is added, so the whitespace before it is what
            // separates tokens: "auth required \" followed by "pam_unix.so" joins to "auth
            // required pam_unix.so". A continuation on the last line of the file is discarded.
            prevLine = line.substring(0, line.lastIndexOf(CONTINUATION_CHAR));
            continue;
          }
          st = new StringTokenizer(line);
          nbTokens = st.countTokens();
          if (nbTokens == 0) {
            continue;
          }
          // One slot per UNIX_PAM_V1 column: 0 file number, 1 row number, 2 service, 3 config
          // file, 4-7 type flags, 8-14 control flags, 15 module path, 16 arguments. Slots 15 and
          // 16 stay null when absent.
          record = new Object[17];
          record[i++] = fileNumber + "";
          //Use logical line number from particular service file
          lineCountInfo++; 
          record[i++] = lineCountInfo + "";
          // A non-null alternateName means this file is parsed through an include. Rows take the
          // service of the including line, and on AIX/HP-UX/Solaris the included line's own
          // service token is read and thrown away.
          if (alternateName != null) {
             record[i++] = cutString(alternateName);
             if (isLinux) {
                record[i++] = cutString(file.getCanonicalPath());
             } else {
                record[i++] = null;
             }
             //config_filename
             if (!isLinux) {
                //Skip the initial token representing the PAM type
                st.nextToken();
             }
          }
          else if (isLinux) {
            // Top-level Linux files have no service token, so the file path fills SERVICE and the
            // link-resolved path fills CONFIG_FILENAME.
            record[i++] = cutString(file.getAbsolutePath());
            record[i++] = cutString(file.getCanonicalPath());
          } else {
            //Solaris/AIX.HPUX
            record[i++] = cutString(st.nextToken());
            //config_filename is not available for AIX/HP-UX/Solaris
            record[i++] = null;
          }
          //If the invalid UTF-8 character found, then skip this line
          if(nbErrors != inputFixableStream.getNumberOfErrors()){
            nbErrors = inputFixableStream.getNumberOfErrors();
            proceedInvalidLine("Line contains malformed UTF-8 characters",
                                stats[1].getDataVector(),
                                line,
                                lineCount,
                                (String)record[2],
                                file.getCanonicalPath());
            continue;
          }
          //The minimal number of tokens depends on the OS platform
          if ((isLinux && nbTokens < 2) || (!isLinux && nbTokens < 4)) {
             proceedInvalidLine("Line doesn't have enough tokens",
                                stats[1].getDataVector(),
                                line,
                                lineCount,
                                (String)record[2],
                                file.getCanonicalPath());
             continue;
           }
          // Reuses i. Every flag starts at 0, so a recorded row has exactly one type flag and one
          // control flag set to 1.
          for (i = 4; i <= 14; i++) {
            record[i] = new Short(FALSE);
          }
          type = st.nextToken().trim();
          if (type.equalsIgnoreCase("auth")) {
            record[4] = new Short(TRUE);
          } else if (type.equalsIgnoreCase("account")) {
            record[5] = new Short(TRUE);
          } else if (type.equalsIgnoreCase("session")) {
            record[6] = new Short(TRUE);
          } else if (type.equalsIgnoreCase("password")) {
            record[7] = new Short(TRUE);
          } else if(type.equalsIgnoreCase("@include")) {
            // An '@include' token is followed by the path to the included file.
        	String name = st.nextToken().trim();
            // Runs whether or not EXPAND_INCLUDE_CTRL is set, and adds no UNIX_PAM_V1 row. The
            // included rows carry this file's FILE_NUMBER and this line's service, and no type
            // is passed, since an @include takes every line of the included file.
            processInclude(fileNumber, name, file, stats, (String) record[2], 
            		null, expandIncludeControl);
            continue;
          } else {
            proceedInvalidLine("Invalid PAM type " + type,
                               stats[1].getDataVector(),
                               line,
                               lineCount,
                               (String)record[2],
                               file.getCanonicalPath());

            logMessage("HCVUA0180W","unix.any.PamV1Messages", "An incorrect value for the PAM type was specified at line {0} in file {1}. Valid values are: auth, account, session, or password.",
                       new Object[] { new Integer(lineCount), file.getAbsolutePath() });
            continue;
          }

          // Lines are filtered by desiredType after the type check but before the control check.
          // In an included file a bad type is therefore still reported, while a bad control on a
          // line of another type is not.
          control = st.nextToken().trim();

          // Check if this is a desired entry of our parent.
          if (desiredType != null && ! desiredType.equalsIgnoreCase(type)) {
             log.debug("Found type '" + type + "' wilst desired is '" + desiredType + "'. Skipping line analysing.");
             continue;
          }

          if (control.equalsIgnoreCase("required")) {
            record[8] = new Short(TRUE);
          } else if (control.equalsIgnoreCase("requisite")) {
            record[9] = new Short(TRUE);
          } else if (control.equalsIgnoreCase("sufficient")) {
            record[10] = new Short(TRUE);
          } else if (control.equalsIgnoreCase("optional")) {
            record[11] = new Short(TRUE);
          } else if (control.equalsIgnoreCase("include")) {
              record[12] = new Short(TRUE);
          } else if (control.equalsIgnoreCase("substack")) {
              record[13] = new Short(TRUE);
          } else if (control.equalsIgnoreCase("binding")) {
              record[14] = new Short(TRUE);
          } else {
            proceedInvalidLine("Invalid PAM control " + control,
                               stats[1].getDataVector(),
                               line,
                               lineCount,
                               (String)record[2],
                               file.getCanonicalPath());
            logMessage("HCVUA0181W","unix.any.PamV1Messages", "An incorrect value for the PAM control was specified at line {0} in file {1}. Valid values are: required, sufficient, or optional.",
                       new Object[] { new Integer(lineCount), file.getAbsolutePath(), file.getCanonicalPath() });
            continue;
          }

          //module path
          if (st.hasMoreTokens()) {
            module = cutString(st.nextToken());
            record[15] = module;
          } else {
            proceedInvalidLine("Missing PAM module path",
                               stats[1].getDataVector(),
                               line,
                               lineCount,
                               (String)record[2],
                               file.getCanonicalPath());
            continue;
          }
          // Arguments are re-joined with single spaces, so "retry=3    minlen=8" is stored as
          // "retry=3 minlen=8". args stays null when the line has no arguments.
          args = null;
          if (st.hasMoreTokens()) {
            args = new StringBuffer(st.nextToken().trim());
          }
          while (st.hasMoreTokens()) {
            args.append(" " + st.nextToken().trim());
          }
          if (args != null) {
            record[16] = cutString(args.toString());
          }

          // Matches the bare module name or any path ending in it. The row reuses file number, row
          // number and service, then the seven parsed values fill slots 3 to 9.
          if (module.equalsIgnoreCase("pam_cracklib.so") || module.endsWith("/pam_cracklib.so")) {
            Object[] cracklibRecord = new Object[10];
            cracklibRecord[0] = record[0];
            cracklibRecord[1] = record[1];
            cracklibRecord[2] = record[2];
            //Log the pam_cracklib module usage
            log.debug("pam_cracklib.so module usage found in file: "+file+", file-number: "+fileNumber+", row-number: "+lineCountInfo+", module-arguments: "+((args==null || args.length()==0)? "empty arguments list":args.toString()));
            Object[] argsCracklib = parsArgsCracklib(args);
            System.arraycopy(argsCracklib, 0, cracklibRecord, 3, argsCracklib.length);
            stats[2].getDataVector().addElement(cracklibRecord);
          }
          
          if (module.equalsIgnoreCase("pam_pwquality.so") || module.endsWith("/pam_pwquality.so")) {
              Object[] pwqualityRecord = new Object[8];
              pwqualityRecord[0] = record[0];
              pwqualityRecord[1] = record[1];
              pwqualityRecord[2] = record[2];
              //Log the pam_pwquality module usage
              log.debug("pam_pwquality.so module usage found in file: "+file+", file-number: "+fileNumber+", row-number: "+lineCountInfo+", module-arguments: "+((args==null || args.length()==0)? "empty arguments list":args.toString()));
              Object[] argsPwquality = parsArgsPwquality(args);
              // Slots 3 to 7 take minlen, dcredit, ucredit, lcredit and ocredit in that order,
              // matching UNIX_PAM_PWQUALITY_V1.
              System.arraycopy(argsPwquality, 0, pwqualityRecord, 3, argsPwquality.length);
              stats[3].getDataVector().addElement(pwqualityRecord);
          }
          
          // Set only when a row reaches UNIX_PAM_V1. A file whose lines are only @include
          // directives, filtered by type, or skipped leaves it false and gets the warning below.
          validEntry = true;
          stats[0].getDataVector().addElement(record);

          //If we should expand include files, and the line was an include directive ...
          if ("include".equalsIgnoreCase(control) && expandIncludeControl) {
        	  // With EXPAND_INCLUDE_CTRL set, the module token of an "include" control line names
        	  // the file to pull in. Its own row is already recorded above, and only lines of the
        	  // same type are taken from the included file.
        	  processInclude(fileNumber, module, file, stats, (String) record[2], type, 
        			  			expandIncludeControl); 
          }
         
         }//while

      } catch (IOException e) {
         log.debug( "An error occurred reading the file: " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "]" );
         logMessage("HCVHC0023W", "com.ibm.jac.msg.CollectorMessages", "An error occurred reading the file {0}.",
                          new Object[] {file.getAbsolutePath()});
         // Also reached when getCanonicalPath or an include fails mid-file. Returning here ends
         // the file early and skips the no-valid-entry warning, while finally still closes the
         // reader.
         return;
      }
      finally{
          exit(this, "parsePAMFile");
          try {
           if (input != null) {
              input.close();
           }
         }catch (Exception e) {}
      }
      //Warn if the file contains no valid PAM line
      if(!validEntry){
        log.debug( "The file " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "] doesn't contain any valid PAM configuration." );
        logMessage("HCVUA0182W", "unix.any.PamV1Messages", "The file {0} did not contain any valid PAM configuration.",new Object[] {file.getAbsolutePath()});
      }
   }

   /**
    * Keys match by prefix only, and a later duplicate overwrites an earlier one. A missing or
    * non-integer value falls back to pwquolitySystemDefaults. Example: "minlen=12 dcredit=-1 foo"
    * gives 12, -1, then the defaults for ucredit, lcredit and ocredit. The fallback holds integers
    * for all five keys once initPwqualitySystemDefaults has run, which internalExecute does
    * before parsing any file.
    */
   private Object[] parsArgsPwquality(StringBuffer args) {
       String[] rawResult = new String[5]; 
       String[] splitArgs;
       String[] validEntry = "minlen dcredit ucredit lcredit ocredit".split(" "); 
       //If module arguments are provided parse them, else go with default values.
       if(args != null && args.length() !=0){
        splitArgs = args.toString().split("\\s+");
        log.debug("Start pars pwquality parameters. Parameters : "+args + ". Valid parameters: " + Arrays.toString(validEntry));
	    for (int i = 0; i < splitArgs.length; i++) {
	      String sp = splitArgs[i];
	      log.debug("module argument: " + sp);
	      if (!isValidParam(sp, validEntry)) {
	          continue;
	        } else {
	          log.debug("argument is valid");
	        }
	      //do split
	      if (sp.startsWith("minlen")) {
	          String[] param = splitArgs[i].split("=");
	          rawResult[0] = param[1].trim();
	        }
	      if (sp.startsWith("dcredit")) {
	          String[] param = splitArgs[i].split("=");
	          rawResult[1] = param[1].trim();
	        }
	      if (sp.startsWith("ucredit")) {
	          String[] param = splitArgs[i].split("=");
	          rawResult[2] = param[1].trim();
	        }
	      if (sp.startsWith("lcredit")) {
	          String[] param = splitArgs[i].split("=");
	          rawResult[3] = param[1].trim();
	        }	   
	      if (sp.startsWith("ocredit")) {
	          String[] param = splitArgs[i].split("=");
	          rawResult[4] = param[1].trim();
	        }
	     }
       }
       else {
           log.debug("Module arguments list is empty. Use default list.");
       }
        Object[] args_pwquality = new Object[rawResult.length];
        String[] validProperties = {"minlen","dcredit","ucredit","lcredit","ocredit"};
        for (int i = 0; i < rawResult.length; i++) {
	   	  try {
	   	        args_pwquality[i] = new Integer(rawResult[i]);
	   	      } catch (NumberFormatException e) {
	   	    	args_pwquality[i] = new Integer(pwquolitySystemDefaults.getProperty(validProperties[i]));
	   	        log.debug("Invalid or missing parameter for pam_pwquality module. Module parameters: " + args 
	   	        		+ ". Use global or default property: " + validProperties[i] + ", value: " + args_pwquality[i]);
	   	      }
	   	}
        return args_pwquality;
   }

   /**
    * Returns retry, minlen, dcredit, ucredit, lcredit, ocredit and reject_username in that order.
    * Bad or missing values take the defaults 1, 9, 1, 1, 1, 1, 0, and nothing is written to the
    * skipped-lines table. Example: "retry=3 minlen=x reject_username" gives 3, 9, 1, 1, 1, 1, 1.
    */
   private Object[] parsArgsCracklib(StringBuffer args) {
     String[] splitArgs;
     String[] rawResult = new String[7];
     String[] validEntry = "retry minlen dcredit ucredit lcredit ocredit reject_username".split(" ");
     //If module arguments are provided parse them, else go with default values.
     if(args != null && args.length() !=0){
      splitArgs = args.toString().split("\\s+");
      log.debug("Start pars Cracklib parameters. Parameters : "+args + ". Valid parameters: " + Arrays.toString(validEntry));
    
      for (int i = 0; i < splitArgs.length; i++) {
        String sp = splitArgs[i];
        log.debug("module argument: " + sp);
        //only valid 'key=value' entries are split
        if (isValidParam(sp, validEntry)) {
          log.debug("argument is valid");
          if (sp.startsWith("retry")) {
              String[] param = splitArgs[i].split("=");
              rawResult[0] = param[1].trim();
            }
          if (sp.startsWith("minlen")) {
              String[] param = splitArgs[i].split("=");
              rawResult[1] = param[1].trim();
            }
          if (sp.startsWith("dcredit")) {
              String[] param = splitArgs[i].split("=");
              rawResult[2] = param[1].trim();
            }
          if (sp.startsWith("ucredit")) {
              String[] param = splitArgs[i].split("=");
              rawResult[3] = param[1].trim();
            }
          if (sp.startsWith("lcredit")) {
              String[] param = splitArgs[i].split("=");
              rawResult[4] = param[1].trim();
            }   
          if (sp.startsWith("ocredit")) {
       	   String[] param = splitArgs[i].split("=");
       	   rawResult[5] = param[1].trim();
          }
        }
        // Checked outside isValidParam because reject_username is a bare flag with no "=". Any
        // token beginning with it sets the value to 1.
        if (sp.startsWith("reject_username")) {
            rawResult[6]  = "1";
        }
      }
     }
     else {
         log.debug("Module arguments list is empty. Use default list.");
     }

     /*
      * If any parameter is set up incorrectly by the user, 
      * in that case default value of that parameter will be used and no error will be logged in skipped_line_table.
      */
	 Object[] args_cracklib = new Object[rawResult.length];
	 Integer[] defaultValues = new Integer[] {1,9,1,1,1,1,0};
	 for (int i = 0; i < rawResult.length; i++) {
	   	  try {
	   	        args_cracklib[i] = new Integer(rawResult[i]);
	   	      } catch (NumberFormatException e) {
	   	    	args_cracklib[i] = defaultValues[i];
	   	        log.debug("Invalid or missing parameter for pam_cracklib module. Module parameters: " + args 
	   	        		+ ". Use default value: " + validEntry[i] + ", value: " + args_cracklib[i]);
	   	      }
	   	}
     return args_cracklib;
   }



/**
 * Accepts only tokens with exactly one "=" and a non-empty value. "minlen=8" passes. "minlen="
 * fails because split drops the trailing empty part, and "a=b=c" fails because it yields three
 * parts. Keys match by prefix, so "minlenx=8" also passes.
 */
private boolean isValidParam(String param, String[] validValue) {
    boolean result = false;
    if(param.contains("=") && (param.split("=").length==2))
    {
    	for(int i=0; i<validValue.length; i++) {
    	        	if(param.startsWith(validValue[i])){
    	        		result=true;
    	        		break;
    	        	}
    	       }
    } 
    return result;
  }

   /**
    * Add record to skippedLineTable and write to the log.
    * @param message
    * @param skipLineTable
    * @param line
    * @param lineNumber
    * @param service
    * @param fileName
    */
   private void proceedInvalidLine(String message, Vector skipLineTable, String line, int lineNumber, String service, String fileName){
      // Only service and line are cut to MAX_STRING_SIZE. The message goes to the log, not the
      // table. service must not be null, since cutString trims it.
      skipLineTable.addElement(new Object[] {cutString(service),
                                             fileName,
                                             new Integer(lineNumber),
                                             cutString(line)});
      log.debug(message + ", skipping line: " + lineNumber + " | " + line);
   }

   /**
    * Return simple file names in current and sub dirs.
    */
   private HashSet getFileNames(HashSet files, HashSet directories) {
      // Recurses into directories and returns only existing non-directory entries. The directories
      // set holds canonical paths, so a directory reached twice, through a link or a repeated
      // parameter, is listed once. Missing entries and empty directories produce warnings.
      HashSet validFiles = new HashSet();
      //For each file or directory input name
      for(Iterator it = files.iterator(); it.hasNext();){
         File file = (File)it.next();
         if(file.exists()){
            //If the file is directory the add the name of each
            //simple file in the directory directory to the output
            if(file.isDirectory()){
               try{
                  //Check if the directory was processed
                  if(directories.contains(file.getCanonicalFile())){
                     log.debug("The directory " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "]  was already listed");
                     continue;
                  }
                  directories.add(file.getCanonicalFile());
               }
               catch(IOException e){
                 // The directory is still listed after this failure; only the repeat check is
                 // skipped for it.
                 log.debug("An error occurred opening the file " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "]");
                 logMessage("HCVHC0022W", "com.ibm.jac.msg.CollectorMessages", "An error occurred opening the file {0}.",
                            new Object[] {file.getAbsolutePath()});
               }
               File[] dirList = file.listFiles();
               //if the directory can't be listed
               if(dirList == null){
                  logMessage("HCVHC0022W", "com.ibm.jac.msg.CollectorMessages", "An error occurred opening the file {0}.",
                             new Object[] {file.getAbsolutePath()});
               }
               //if the directory contains simple files
               else if(dirList.length != 0){
                  HashSet dirFiles = new HashSet();
                  dirFiles.addAll(Arrays.asList(dirList));
                  validFiles.addAll(getFileNames(dirFiles, directories));
               }//if
               //If the directory is empty
               else{
                  log.debug("The directory " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "] exists but does not contain any files");
                  logMessage("HCVHC0031W", "com.ibm.jac.msg.CollectorMessages", "The directory {0} exists but does not contain any files.",
                      new Object[] {file.getAbsolutePath()});
               }
            }//if
            else{
               //The file or the directory is simple
               validFiles.add(file);
            }
         }//if
         else{
            //The file or directory does not exist we make a message warning
            log.debug("File " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + "] does not exist");
            logMessage("HCVHC0011W", "com.ibm.jac.msg.CollectorMessages", "File {0} does not exist.",
                new Object[] {file.getAbsolutePath()});
         }
      }//for
      return validFiles;
   }//getFileNames

   /**
    * Remove each file that has a link pointed to it
    */
   private void deletePointedByLinkFiles(HashSet files){
      // A file whose canonical path differs from its absolute path is treated as a link. Any set
      // member whose absolute path equals that canonical path is removed, so the target's content
      // is parsed once, under the link's name. Example: if /etc/pam.d/a resolves to /etc/pam.d/b,
      // b is removed and a is kept.
      HashSet canonicalFileNamesToRemove = new HashSet();
      HashSet filesToRemove = new HashSet();
      //For each file in the param files
      for(Iterator list = files.iterator(); list.hasNext();){
         File file = (File)list.next();
         try{
            if(!file.getCanonicalPath().equals(file.getAbsolutePath())){
               //The file is a link; its target is to be removed
               canonicalFileNamesToRemove.add(file.getCanonicalPath());
            }
         }
         catch(IOException e){
            log.debug("An error occurred opening the file " + file.getAbsolutePath() + " [parameter value: " + file.getPath() + file.getName() + "]");
            logMessage("HCVHC0022W", "com.ibm.jac.msg.CollectorMessages", "An error occurred opening the file {0}.",
                new Object[] {file.getAbsolutePath()});
         }
      }
      //Identify the files that will be removed
      for(Iterator list = files.iterator(); list.hasNext();){
         File file = (File)list.next();
         String absolutePath = file.getAbsolutePath();
         if(canonicalFileNamesToRemove.contains(absolutePath)){
            filesToRemove.add(file);
            log.debug("Remove file " + absolutePath + " [parameter value: " + file.getPath() + "] because it has a link pointed on it");
         }
      }
      //removeAll
      files.removeAll(filesToRemove);
   }//deletePointedByLinkFiles()

   /**
    * Trims before truncating, so the 256-character limit applies to the trimmed text; null is not
    * accepted.
    */
   private String cutString(String value){
      value = value.trim();
      return value.substring(0, Math.min(value.length(), MAX_STRING_SIZE));
   }//cutString


    /**<p>Initialize log4j</p>
    *
    **/
    protected void initLog4j() {

      String className = this.getClass().getName();
      String FILE_SEPARATOR = System.getProperty("file.separator");
      String configDir =
           FILE_SEPARATOR
                   + "scripts" + FILE_SEPARATOR
                   + className + FILE_SEPARATOR
                   + "config" + FILE_SEPARATOR;

      //Check existence of log4j.properties
      String absoluteFilePath =
        System.getProperty("user.dir")
                + configDir
                + "Log4j.properties";

      File file=new File(absoluteFilePath);

      //Get a logger for the agent, with or without the properties file
      log = Logger.getLogger(className);

      if(file.exists()) {
          try {
              // host.name is set before configure so the properties file can refer to it.
              setLog4jEnv();
            // configure log4j
            PropertyConfigurator.configure(absoluteFilePath);
          } catch(Throwable e) {
              e.printStackTrace();
          }

        // With collector.debug=true, every logger already known to log4j is set to DEBUG, not only
        // the root.
        if ("true".equalsIgnoreCase(System.getProperty("collector.debug","false"))) {
          Logger.getRootLogger().setLevel(Level.DEBUG);
          Enumeration currentLoggers = LogManager.getCurrentLoggers();
          if ( currentLoggers != null ) {
            while ( currentLoggers.hasMoreElements() ) {
              Logger confugureLogger = (Logger)currentLoggers.nextElement();
              confugureLogger.setLevel(Level.DEBUG);
            }
          }
        }

        if (log.isDebugEnabled()) {
          log.debug("Log4J has been successfully initialized.");
          log.debug("Class: " + className);
        }
      }
    }

    private void setLog4jEnv() throws UnknownHostException {
        InetAddress addr = InetAddress.getLocalHost();

        String hostname = addr.getHostName();
        int idx = -1;
        // Keeps the first label only, so "a.b.c" becomes "a".
        if ( (idx = hostname.indexOf(".")) > -1 ) {
          hostname = hostname.substring(0, idx);
        }

        System.setProperty("host.name", hostname);
    }

}
