/*
 * Command-line tool that writes a configuration repository's serialized text to a file. main
 * parses -r, -d, -f and -h, and maps the repository value "default" to
 * ConfigRepositoryFactory.DEFAULT_REPO_DESCRIPTOR. It then calls serializeRepositoryToFile, which
 * opens the repository without merging the classpath-embedded repositories and writes the result
 * as UTF-8 to directory/file.
 */
package com.prilavia.config;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final public class ConfigRepositorySerializer {

    /*
     * Serializes a config repository to file
     */
    public static final void serializeRepositoryToFile(String repoDescriptor, String targetDirectory, String serializedRepoFilename) throws IOException,
        EConfigException {
        if(repoDescriptor == null)
            throw new IllegalArgumentException("repo descriptor cannot be null");
        if(targetDirectory == null)
            throw new IllegalArgumentException("target directory cannot be null");
        if(serializedRepoFilename == null)
            throw new IllegalArgumentException("serialized repo file name cannot be null");

        // Creates any missing parent directories. The return value is ignored, so if the directory
        // cannot be made, the failure shows up when the output stream is opened.
        new File(targetDirectory).mkdirs();
        ConfigRepositoryFactory repoFactory = ConfigRepositoryFactory.getInstance();
        // Passing false skips loading the embedded classpath repositories, so the file holds only
        // the repository's own contents.
        IConfigRepository repo = repoFactory.openRepository(repoDescriptor, false);
        StringBuilder sb = new StringBuilder();
        repo.serialize(sb);

        // For example, directory "out" and file "app.repo" give out/app.repo on Unix-like systems,
        // and an existing file there is overwritten.
        FileOutputStream fos = new FileOutputStream(targetDirectory + File.separator + serializedRepoFilename);
        try {
            fos.write(sb.toString().getBytes("UTF-8"));
        }finally {
            fos.close();
        }
    }

    private static void printUsage() {
        System.err.println("Usage ConfigTool [{-r, --repository} repository_descriptor (\'default\' for the default repository)] ");
        System.err.println("                 [{-d, --directory} output directory]");
        System.err.println("                 [{-f, --file output file");
        System.err.println("                 [{-h, --help} print this help string]");
    }

    /*
     * Main entry point
     */
    public static void main(String[] args) {
        try {
            CmdLineParser parser = new CmdLineParser();
            CmdLineParser.Option repoDescriptorOption = parser.addStringOption('r', "repository");
            CmdLineParser.Option directoryOption = parser.addStringOption('d', "directory");
            CmdLineParser.Option fileOption = parser.addStringOption('f', "file");
            CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
            try {
                parser.parse(args);
                // Help takes priority over the other options: with -h, nothing is serialized.
                if(!(Boolean)parser.getOptionValue(helpOption, Boolean.FALSE)) {
                    String repoDescriptor = (String)parser.getOptionValue(repoDescriptorOption, null);
                    String directoryName = (String)parser.getOptionValue(directoryOption, null);
                    String fileName = (String)parser.getOptionValue(fileOption, null);
                    if("default".equals(repoDescriptor))
                        repoDescriptor = ConfigRepositoryFactory.DEFAULT_REPO_DESCRIPTOR;
                    // An omitted -r, -d or -f arrives here as null, so serializeRepositoryToFile
                    // throws IllegalArgumentException, and the outer catch reports it.
                    serializeRepositoryToFile(repoDescriptor, directoryName, fileName);
                }else
                    printUsage();
            }catch(CmdLineParser.OptionException e) {
                System.err.println(e.getMessage());
                printUsage();
            }
        }catch(Throwable e) {
            // Any failure other than an option parse error is printed to standard output, and main
            // then returns normally.
            System.out.println("Unhandled fault [" + e.toString() + "]");
            e.printStackTrace();
        }
    }
}
