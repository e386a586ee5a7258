package com.cydavik.ccnoc.common.java.io.filemanager;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.io.FileBackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This class contains code that facilitates the loading and writing and
 * manipulation or replacement of a configuration file. The configuration is
 * kept in memory and modifications are applied there for eventual writing
 * out to disk.
 * 
 */
public class ConfigManagerImpl implements ConfigManager
{
	/**
	 * The delimiter for properties. Defaults to " ".
	 */
	private static final String DEFAULT_TOKEN_DELIMINATOR = " ";

	/**
	 * The comment operator for the config file. Defaults to "#".
	 */
	private static final String DEFAULT_COMMENT_OPERATOR = "#";

	/**
	 * The "="-sign for assignments in the config file. Defaults to "=".
	 */
	private static final String DEFAULT_ASSIGNMENT_OPERATOR = "=";

	/**
	 * The regex pattern that signifies an "escaped newline" in the config file,
	 * used for multi-line parameters. Defaults to the regex "^.*\\$".
	 */
	private static final Pattern DEFAULT_LINE_TO_CONT_PATTERN = Pattern
			.compile("^.*\\\\$");

	/**
	 * Records are kept in file order, and writeConfig emits them in exactly this order.
	 */
	protected ArrayList<ConfigRecord> configLines = new ArrayList<ConfigRecord>();

	private String configFileName = null;

	/**
	 * Cleared only at the very end of writeConfig, so a write that throws partway leaves it true.
	 */
	protected boolean isModified = false;

	private String assignmentOperator = DEFAULT_ASSIGNMENT_OPERATOR;

	private String commentOperator = DEFAULT_COMMENT_OPERATOR;

	/**
	 * Further operators that start a comment line, besides the comment operator.
	 */
	private String[] alternateCommentOperators = new String[0];

	private Pattern lineToBeContinuedPattern = DEFAULT_LINE_TO_CONT_PATTERN;

	private String tokenDelimiter = DEFAULT_TOKEN_DELIMINATOR;

	private boolean addConfigSignatureComment = true;

	private boolean addWriteDateComment = false;

	private boolean preserveConfigComments = true;

	private boolean mergeModificationsFromDisk = false;

	private boolean diskModificationsTakePrecedence = false;

	private boolean reloadConfigForMerge = false;

	/**
	 * Set in loadConfig's finally block, even when loading fails, and after each write, so the
	 * manager's own write is not taken for a change on disk. Merging in writeConfig reads it, so
	 * loadConfig must have run before a merge-enabled write.
	 */
	private Date lastConfigLoadTime = null;

	/**
	 * Load a config file, with the absolute path name passed as a parameter.
	 * 
	 * @param configFileName
	 *            absolute name of the configuration file including the path and
	 *            filename
	 */
	public ConfigManagerImpl(String configFileName) throws IOException
	{
		this(configFileName, true);
	}

	/**
	 * Load a config file, with the absolute path name passed as a parameter.
	 * 
	 * @param configFileName
	 *            absolute name of the configuration file including the path and
	 *            filename
	 * @param loadConfig
	 *            invoke loadConfig? Subclasses that need to set config
	 *            parsing-related attributes before config loading should pass
	 *            false here then call {@link #loadConfig()} themselves when
	 *            they need to.
	 */
	protected ConfigManagerImpl(String configFileName, boolean loadConfig)
			throws IOException
	{
		this.configFileName = configFileName;

		if (loadConfig) {
			loadConfig();
		}
	}

	/**
	 * Return the name of the configuration file on disk
	 */
	public final String getConfigFileName()
	{
		return configFileName;
	}

	/** Set the configuration file name */
	public final void setConfigFileName(String configFileName)
	{
		this.configFileName = configFileName;
	}

	/**
	 * Returns whether the config info has been modified. Once the config info
	 * is written to file, this method returns false until another
	 * modification is done.
	 * 
	 */
	public final synchronized boolean isModified()
	{
		return isModified;
	}

	/**
	 * Write the configuration info to disk.
	 * 
	 * @throws IOException
	 *             if the file could not be created
	 * @throws FileNotFoundException
	 *             if the file could not be opened for writing
	 */
	public synchronized void writeConfig() throws IOException,
			FileNotFoundException
	{
		String fileName = getConfigFileName();
		File file = new File(fileName);
		if (file.exists()) {
			if (file.isFile()) {
				/**
				 * Check to see if we're merging modifications from disk into
				 * our modified configuration before writing it out.
				 */
				if (getMergeModificationsFromDisk()
						&& lastConfigLoadTime.before(new Date(
								file.lastModified()))) {
					// Reached only when the file's modification time is later than the last load.
					ThreadLogger
							.getLogger(this.getClass())
							.info("Configuration file has been modified on disk, reloading and merging changes");
					/**
					 * loadConfig() is invoked with reloadConfigForMerge on so
					 * that it merges the modifications that took place on disk.
					 */
					try {
						// With this flag loadConfig keeps the in-memory records and adds the disk's
						// properties to them. The finally block resets it so later plain loads
						// behave normally.
						reloadConfigForMerge = true;
						loadConfig();
					} finally {
						reloadConfigForMerge = false;
					}
				}

				// The previous contents are copied to "<name>.bak", for example
				// /etc/ldap.conf.bak, before the file is truncated below.
				FileBackup.makeBackup(fileName, fileName + ".bak");
			} else {
				// The path exists but is not a regular file (a directory, for instance), so it can
				// neither be backed up nor overwritten.
				throw new IllegalStateException(
						this.getClass().getSimpleName()
								+ "->writeConfig: Unable to create a backup of the config file: "
								+ fileName);
			}
		} else {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			} else if (!file.getParentFile().isDirectory()) {
				throw new IllegalStateException(
						this.getClass().getSimpleName()
								+ "->writeConfig: The directory where the config is to be stored is invalid.");
			}
		}
		// Opening the file truncates it. Everything after this point rewrites the whole file from
		// configLines.
		FileOutputStream fos = new FileOutputStream(fileName);
		// ISO-8859-1, as loadConfig reads it, so every byte is written back as it was read.
		PrintStream p = new PrintStream(fos, false, "ISO-8859-1");

		// write out the in-memory copy of the config file
		if (this.getAddConfigSignatureComment()) {
			ConfigRecord signature = new ConfigRecord(
					ConfigRecordType.COMMENT_RECORD, commentOperator + " "
							+ "generated by " + this.getClass().getName());

			// If record 0 already holds the signature's text, record 1 is treated as the date or blank
			// slot from the previous write and is replaced rather than inserted. This keeps
			// repeated writes from stacking signatures.
			if (configLines.isEmpty() || !configLines.get(0).line.equals(signature.line)) {
				// the signature is not at the top yet

				configLines.add(0, signature);

				if (this.getAddWriteDateComment()) {
					configLines.add(1, new ConfigRecord(
							ConfigRecordType.COMMENT_RECORD, commentOperator
									+ new Date().toString()));
				} else {
					configLines.add(1, new ConfigRecord(
							ConfigRecordType.EMPTY_RECORD, ""));
				}
			} else {
				if (this.getAddWriteDateComment()) {
					configLines.set(1, new ConfigRecord(
							ConfigRecordType.COMMENT_RECORD, commentOperator
									+ new Date().toString()));
				} else {
					configLines.set(1, new ConfigRecord(
							ConfigRecordType.EMPTY_RECORD, ""));
				}
			}
		}

		Iterator<ConfigRecord> i = configLines.iterator();

		while (i.hasNext()) {
			ConfigRecord record = i.next();

			// Property records are rebuilt from key and value, so original spacing and
			// continuation lines are not kept. Every other record is written back verbatim.
			if (ConfigRecordType.PROPERTY_RECORD.equals(record.recType)) {
				String key = record.key;
				String val = record.value;

				// A null value is logged and left out of the file, but the record stays in
				// configLines.
				if (val != null) {
					writePropertyRecord(p, key, val);
				} else {
					ThreadLogger.getLogger(this.getClass()).error(
							new StringBuilder()
									.append(this.getClass().getSimpleName())
									.append("->writeConfig: ")
									.append("null value retrieved for property key =>")
									.append(key).append("<=").toString());
				}
			} else {
				p.println(record.line);
			}
		}
		p.close();
		fos.flush();
		fos.close();

		lastConfigLoadTime = new Date();
		isModified = false;
	}

	/**
	 * Read the config information from file. This reads line by line,
	 * storing the config info in token and value pairs.
	 * 
	 */
	public synchronized void loadConfig() throws IOException
	{
		// Counts records, not physical lines. A property spread over continuation lines counts
		// once, so the "line" in the error message is the number of the record that failed.
		int configLineCount = 0;
		BufferedReader in = null;

		try {
			if (configFileName == null) {
				String errStr = this.getClass().getSimpleName()
						+ ": null config file specified";
				ThreadLogger.getLogger(this.getClass()).error(errStr);
				throw new IOException(errStr);
			}

			// ISO-8859-1 maps every byte to a character, so no input byte can cause a decoding
			// error.
			in = new BufferedReader(new InputStreamReader(
					new FileInputStream(configFileName), "ISO-8859-1"));

			// The file is opened before configLines is cleared, so a missing file leaves the
			// in-memory records untouched.
			ConfigRecord currentRecord = null;
			// the last record the disk gave for each key
			HashMap<String, ConfigRecord> mergedFromDisk = new HashMap<String, ConfigRecord>();

			// clear the config line buffers, unless the disk's records are merged into them
			if (!reloadConfigForMerge) {
				configLines.clear();
			}

			while ((currentRecord = parseConfigLine(in)) != null) {
				configLineCount++;

				// With preserveConfigComments off, comments are dropped here and the next
				// writeConfig removes them from the file. A merge adds only properties.
				if (ConfigRecordType.COMMENT_RECORD.equals(currentRecord.recType)) {
					// always add a comment if the preserveConfigComments is
					// true,
					// otherwise, don't add it.
					if (getPreserveConfigComments() && !reloadConfigForMerge) {
						configLines.add(currentRecord);
					}

					continue;
				} else {
					if (ConfigRecordType.EMPTY_RECORD
							.equals(currentRecord.recType)) {
						if (!reloadConfigForMerge) {
							configLines.add(currentRecord);
						}

						continue;
					}

					if (ConfigRecordType.PROPERTY_RECORD
							.equals(currentRecord.recType)) {
						// when merging, a property already present keeps its
						// in-memory values unless disk modifications take precedence;
						// then the disk's records of the key replace all of them, from
						// the first one's place. A further disk record of a key follows
						// the one the disk gave before it.
						if (reloadConfigForMerge
								&& ConfigManagerUtil.containsKey(configLines,
										currentRecord.key)) {
							ConfigRecord previous = mergedFromDisk.get(currentRecord.key);
							if (previous != null) {
								configLines.add(configLines.indexOf(previous) + 1, currentRecord);
							} else if (getDiskModificationsTakePrecedence()) {
								int index = ConfigManagerUtil.getConfigRecordIndexByKey(
										configLines, currentRecord.key);
								while (ConfigManagerUtil.containsKey(configLines, currentRecord.key)) {
									ConfigManagerUtil.removeProperty(configLines, currentRecord.key);
								}
								configLines.add(index, currentRecord);
							} else {
								continue;
							}
						} else {
							configLines.add(currentRecord); // add the property
							// record
						}
						mergedFromDisk.put(currentRecord.key, currentRecord);
					} else {
						ThreadLogger.getLogger(this.getClass()).warn(
								this.getClass().getSimpleName()
										+ "->loadConfig: unknown config rec"
										+ " type - discarded");
					}
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is not an error: the constructor succeeds and configLines stays as it
			// was, which is empty for a new instance.
			ThreadLogger
					.getLogger(this.getClass())
					.warn(this.getClass().getSimpleName()
							+ "->loadConfig: Config file is not present (could be initial configuration): "
							+ configFileName);
		} catch (ConfigParserException e) {
			ThreadLogger.getLogger(this.getClass()).warn(
					this.getClass().getSimpleName()
							+ "->loadConfig: ConfigParserException caught:", e);

			// Records parsed before the bad one remain in configLines.
			throw new IOException(this.getClass().getSimpleName()
					+ "->loadConfig: " + "ConfigParserException occured at line "
					+ (configLineCount + 1) + ": " + e.getMessage());

		} finally {
			lastConfigLoadTime = new Date();
			if (in != null) {
				in.close();
			}
		}
	}

	protected final String getAssignmentOperator()
	{
		return assignmentOperator;
	}

	protected final void setAssignmentOperator(String assignmentOperator)
	{
		this.assignmentOperator = assignmentOperator;
	}

	private final String getCommentOperator()
	{
		return commentOperator;
	}

	protected final void setCommentOperator(String commentOperator)
	{
		this.commentOperator = commentOperator;
	}

	protected final void setAlternateCommentOperators(
			String[] alternateCommentOperators)
	{
		this.alternateCommentOperators = alternateCommentOperators;
	}

	/**
	 * Whether the trimmed line starts with the comment operator or one of the
	 * alternate comment operators.
	 */
	private boolean isCommentLine(String trimmedLine)
	{
		for (String operator : alternateCommentOperators) {
			if (trimmedLine.startsWith(operator)) {
				return true;
			}
		}
		return trimmedLine.startsWith(commentOperator);
	}

	private final Pattern getLineToBeContinuedPattern()
	{
		return lineToBeContinuedPattern;
	}

	protected final void setLineToBeContinuedPattern(
			Pattern lineToBeContinuedPattern)
	{
		this.lineToBeContinuedPattern = lineToBeContinuedPattern;
	}

	protected final String getTokenDelimiter()
	{
		return tokenDelimiter;
	}

	protected final void setTokenDelimiter(String tokenDelimiter)
	{
		this.tokenDelimiter = tokenDelimiter;
	}

	private final boolean getAddConfigSignatureComment()
	{
		return addConfigSignatureComment;
	}

	protected final void setAddConfigSignatureComment(
			boolean addConfigSignatureComment)
	{
		this.addConfigSignatureComment = addConfigSignatureComment;
	}

	private final boolean getAddWriteDateComment()
	{
		return addWriteDateComment;
	}

	protected final void setAddWriteDateComment(boolean addWriteDateComment)
	{
		this.addWriteDateComment = addWriteDateComment;
	}

	private final boolean getPreserveConfigComments()
	{
		return preserveConfigComments;
	}

	protected final void setPreserveConfigComments(
			boolean preserveConfigComments)
	{
		this.preserveConfigComments = preserveConfigComments;
	}

	private final boolean getMergeModificationsFromDisk()
	{
		return mergeModificationsFromDisk;
	}

	protected final void setMergeModificationsFromDisk(
			boolean mergeModificationsFromDisk)
	{
		this.mergeModificationsFromDisk = mergeModificationsFromDisk;
	}

	private final boolean getDiskModificationsTakePrecedence()
	{
		return diskModificationsTakePrecedence;
	}

	protected final void setDiskModificationsTakePrecedence(
			boolean diskModificationsTakePrecedence)
	{
		this.diskModificationsTakePrecedence = diskModificationsTakePrecedence;
	}

	protected final String[] parsePropertyRecord(String line)
			throws ConfigParserException
	{
		return parsePropertyRecord(line, assignmentOperator);
	}

	/**
	 * This is the default property record parsing code. The property record is
	 * delimited using the defined assignment operator.
	 * 
	 * This code should be overridden if the config file's property record
	 * is represented in another manner.
	 * 
	 * @param line
	 *            the line to be parsed as a single property record
	 * @param assignmentOperator
	 *            the operator used to delimit the property and its value(s)
	 * @return the line broken out into a String[] whose length should be equal
	 *         to 2, the first element being the name of the property, the
	 *         second, the value of the property.
	 * @throws ConfigParserException
	 *             if a malformed property is detected this exception is thrown
	 */
	protected String[] parsePropertyRecord(String line, String assignmentOperator)
			throws ConfigParserException
	{
		String[] pieces = null;

		// This sentinel switches to splitting on any run of whitespace. With a limit of 2, only
		// the first split counts, e.g. "base dc=x y" gives ["base", "dc=x y"].
		if (ANY_WHITESPACE.equals(assignmentOperator)) {
			pieces = line.split("\\s+", 2);
		} else {
			// The operator is used as a regex, not a literal. Limit 2 keeps later operators in the
			// value: "a = b = c" gives ["a", "b = c"]. With the operator " ", "host  srv" gives
			// ["host", "srv"].
			pieces = line.split("\\s*" + assignmentOperator + "\\s*", 2);
		}

		// A line without the operator splits into one piece and is rejected.
		if (pieces.length != 2) {
			throw new ConfigParserException("wrong number of fields ("
					+ pieces.length + ") in name-value pair in property "
					+ "record: " + line);
		}

		if (pieces[0] == null || pieces[1] == null) {
			throw new ConfigParserException(
					"null field in name-value pair in property " + "record: "
							+ line);
		}

		return pieces;
	}

	protected final void writePropertyRecord(PrintStream p, String name,
			String value)
	{
		writePropertyRecord(p, name, value, assignmentOperator, tokenDelimiter);
	}

	/**
	 * This method takes the parameters and writes them out into the config file
	 * 
	 * This is the default property record writing code. The property record
	 * will be in the following format:
	 * 
	 * <tokenName><tokenDelimiter><assignmentOperator><tokenDelimiter
	 * ><tokenValue>
	 * 
	 * This method should be overridden if the config file's property
	 * record is represented in another manner.
	 * 
	 * @param p
	 *            the PrintStream to print the constructed string
	 * @param name
	 *            the name of the property to be printed
	 * @param value
	 *            the value of the property
	 * @param assignmentOperator
	 *            the operator used to delimit the property and its value(s)
	 * @param tokenDelimiter
	 *            the delimiter placed around the assignment operator
	 */
	protected void writePropertyRecord(PrintStream p, String name,
			String value, String assignmentOperator, String tokenDelimiter)
	{
		p.println(getPropertyRecordString(name, value, assignmentOperator,
				tokenDelimiter));
	}

	protected static String getPropertyRecordString(String name, String value,
			String assignmentOperator, String tokenDelimiter)
	{
		// In whitespace mode the token delimiter is ignored and exactly one space separates name
		// and value.
		if (ANY_WHITESPACE.equals(assignmentOperator)) {
			return name + " " + value;
		}

		else {
			// Defaults give "key = value". With operator " " and delimiter "" it gives "host srv".
			return name + tokenDelimiter + assignmentOperator
					+ tokenDelimiter + value;
		}
	}

	protected ConfigRecord parseConfigLine(BufferedReader in)
			throws IOException, ConfigParserException
	{
		return parseConfigLine(in, null);
	}

	/**
	 * currentRecord accumulates a continued property. Each line matching the continuation pattern
	 * loses only its last character (the backslash) and is joined to the next with one space, so
	 * "a = b\" then "c" gives "a = b c". Each continuation line adds one level of recursion.
	 */
	protected ConfigRecord parseConfigLine(BufferedReader in,
			String currentRecord) throws IOException, ConfigParserException
	{
		String line = in.readLine();

		// At end of file the pending continued record is returned, and the following call returns
		// null.
		if (line == null) {
			if (currentRecord != null) {
				// end of a continued record
				String[] entry = parsePropertyRecord(currentRecord);

				return new ConfigRecord(ConfigRecordType.PROPERTY_RECORD,
						currentRecord, entry[0], entry[1]);
			} else {
				// end of the file
				return null;
			}
		}

		ThreadLogger log = ThreadLogger.getLogger(this.getClass());

		// parse line
		if (isCommentLine(line.trim())) {
			// A comment that ends a continuation is consumed and lost, and the pending record is
			// finished.
			if (currentRecord != null) {
				log.warn(new StringBuilder()
						.append(this.getClass().getSimpleName())
						.append("->parseConfigLine: ")
						.append("comment found after continuance line - discarded")
						.toString());
				log.warn(new StringBuilder()
						.append(this.getClass().getSimpleName())
						.append("->parseConfigLine: ").append("suspect line =>")
						.append(line).append("<=").toString());

				// ensure that we return this line we were continuing on,
				// quickly as we already stumbled upon its last line; comment
				// discarded
				String[] entry = parsePropertyRecord(currentRecord);

				return new ConfigRecord(ConfigRecordType.PROPERTY_RECORD,
						currentRecord, entry[0], entry[1]);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Comment line : " + line.trim());
				}

				// The trimmed text is stored, so leading indentation is lost on the next write.
				return new ConfigRecord(ConfigRecordType.COMMENT_RECORD,
						line.trim());
			}
		} else {
			// A blank line that ends a continuation is consumed, and the pending record is
			// finished.
			if (line.trim().equals("")) {
				if (currentRecord != null) {
					log.warn(new StringBuilder()
							.append(this.getClass().getSimpleName())
							.append("->parseConfigLine: ")
							.append("empty line found after continuance line - discarded")
							.toString());
					log.warn(new StringBuilder()
							.append(this.getClass().getSimpleName())
							.append("->parseConfigLine: ")
							.append("suspect line =>").append(line)
							.append("<=").toString());

					// ensure that we return this line we were continuing on,
					// quickly as we already stumbled upon its last line; empty
					// line discarded
					String[] entry = parsePropertyRecord(currentRecord);

					return new ConfigRecord(ConfigRecordType.PROPERTY_RECORD,
							currentRecord, entry[0], entry[1]);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Empty line   : " + line.trim());
					}

					return new ConfigRecord(ConfigRecordType.EMPTY_RECORD,
							line.trim());
				}
			} else {
				// check for escaped newline
				if (lineToBeContinuedPattern != null
						&& lineToBeContinuedPattern.matcher(line).matches()) {
					// we need to read more of the line
					return parseConfigLine(in, (currentRecord == null ? ""
							: currentRecord + " ")
							+ line.substring(0, line.length() - 1));
				} else {
					String propertyLine = (currentRecord == null ? ""
							: currentRecord + " ")
							+ line.trim();

					if (log.isDebugEnabled()) {
						log.debug("Property line: " + propertyLine);
					}

					String[] entry = parsePropertyRecord(propertyLine);

					return new ConfigRecord(ConfigRecordType.PROPERTY_RECORD,
							propertyLine, entry[0], entry[1]);
				}
			}
		}
	}

	/**
	 * Places the comment directly above the property. A null or empty property adds nothing. An
	 * unknown property puts the comment at the end of the file.
	 */
	protected final synchronized void insertComment(String comment,
			String property)
	{
		comment = commentOperator + " " + comment;

		ThreadLogger log = ThreadLogger.getLogger(this.getClass());

		if (property == null || property.length() < 1) {
			log.error("Property for comment was null or blank: \"" + comment
					+ "\"");

			return;
		}

		int propertyIndex = ConfigManagerUtil.getConfigRecordIndexByKey(
				configLines, property);

		if (propertyIndex > -1) {
			configLines.add(propertyIndex, new ConfigRecord(
					ConfigRecordType.COMMENT_RECORD, comment));
		} else {
			log.warn("Line containing property was not present in the config file: "
					+ property + ", \"" + comment + "\"");
			configLines.add(new ConfigRecord(ConfigRecordType.COMMENT_RECORD,
					comment));
		}
	}

	/**
	 * Places the comment directly below the property. Unlike insertComment, a null property still
	 * adds the comment at the end, and an empty string is treated as a key.
	 */
	protected final synchronized void appendComment(String comment,
			String prop)
	{
		comment = commentOperator + " " + comment;

		ThreadLogger log = ThreadLogger.getLogger(this.getClass());

		if (prop == null) {
			log.warn("Property for comment was null or blank: \"" + comment
					+ "\"");
			configLines.add(new ConfigRecord(ConfigRecordType.COMMENT_RECORD,
					comment));
		} else {
			int propIndex = ConfigManagerUtil.getConfigRecordIndexByKey(
					configLines, prop);
			if (propIndex > -1) {
				configLines.add(propIndex + 1, new ConfigRecord(
						ConfigRecordType.COMMENT_RECORD, comment));
			} else {
				log.warn("Line containing property was not present in the config file: "
						+ prop + ", \"" + comment + "\"");
				configLines.add(new ConfigRecord(
						ConfigRecordType.COMMENT_RECORD, comment));
			}
		}
	}
}
