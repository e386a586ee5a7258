/*
 * The steps run one after another and share nothing except that the split arguments become the
 * command that is run; every result goes to standard output, and the temporary folder and its
 * files are removed at the end unless an exception stops the run first.
 */
package com.cydavik.ccnoc.common.example;

import com.cydavik.ccnoc.common.java.CommandExecutor;
import com.cydavik.ccnoc.common.java.io.filemanager.NssLdapConfigManager;
import com.cydavik.ccnoc.common.java.net.InetAddressUtil;
import com.cydavik.ccnoc.common.java.util.Strings;

import java.io.File;
import java.nio.file.Files;

/**
 * Shows a few of the library's jobs on input it makes itself: IPv4 arithmetic, splitting a
 * command line, running a command, and editing an nss_ldap settings file.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        String address = "192.168.10.77";
        String netmask = "255.255.255.0";
        String[] range = InetAddressUtil.getSubnetAddressRangeStrings(address, netmask);
        System.out.println("subnet of " + address + "/" + netmask + ": "
                + InetAddressUtil.getSubnetAddressString(address, netmask) + "/"
                + InetAddressUtil.getCidrFromSubnetMaskString(netmask) + ", addresses " + range[0] + " to " + range[1]);

        String commandLine = "echo 'hello from' \"the library\"";
        // The quotes group words, giving echo, hello from and the library.
        String[] command = Strings.splitExecArguments(commandLine);
        System.out.println("arguments of " + commandLine + ": " + String.join(" | ", command));
        // The first returned buffer is printed as the command's output.
        StringBuffer[] output = CommandExecutor.executeAndReturnStdOutAndStdErr(command, null, 5000);
        System.out.print("its output: " + output[0]);

        File folder = Files.createTempDirectory("ccnoc-example").toFile();
        File ldapConf = new File(folder, "ldap.conf");
        // Written and later read back as ISO-8859-1, so bytes and characters match one to one.
        Files.write(ldapConf.toPath(), "# nss_ldap settings\nbase dc=example,dc=com\n".getBytes("ISO-8859-1"));
        NssLdapConfigManager config = new NssLdapConfigManager(ldapConf.getPath());
        config.setServerUri("ldap://127.0.0.1/");
        config.setSsl("start_tls");
        config.writeConfig();
        System.out.print("ldap.conf after editing:\n" + new String(Files.readAllBytes(ldapConf.toPath()), "ISO-8859-1"));

        // Files go before the folder, since File.delete fails on a directory that is not empty; a
        // missing .bak only makes delete return false.
        new File(ldapConf.getPath() + ".bak").delete();
        ldapConf.delete();
        folder.delete();
    }
}
