/*
 * Runs shell commands in two ways. Static helpers start a new process per call (the command
 * itself, sh or su) and return all of its standard output. The singleton keeps one long-lived sh
 * or su process and feeds it commands. For that process, exec starts it on first use and writes
 * the command, and waitResponse reads output until a marker that it asks the shell to echo comes
 * back. su replaces a non-root shell with a root one. Every instance method is synchronized on the
 * singleton, so commands and their replies cannot interleave.
 */
package com.sollalor.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class Shell {

    /**
     * Ends each command sent to a shell and joins collected output lines.
     */
    private static final String EOL = System.getProperty("line.separator");
    /**
     * Echoed after a command so the reader knows where that command's output ends.
     */
    private static final String RESPONSE = "__END__";
    /**
     * Null until init starts it; release sets it back to null.
     */
    private Process m_shell;
    private boolean m_bSu = false;
    /**
     * Cleared by release; if starting the process throws, it stays false and the next init tries
     * again.
     */
    private boolean m_bInitial = false;
    
    /*========================================
     * Instance
     *========================================*/    
    private static Shell s_instance;
    
    private static Object s_lock = new Object();
    
    /**
     * The check inside the lock means two threads calling at the same time still create only one
     * instance.
     */
    public static Shell getInstance() {
        if (s_instance == null) {
            synchronized (s_lock) {
                if (s_instance == null)
                    s_instance = new Shell();
            }
        }
        return s_instance;
    }
    
    /**
     * Runtime.exec(String) splits cmd on whitespace and runs it with no shell, so pipes and
     * redirects are not interpreted. Lines are joined by EOL with no trailing separator. Any
     * exception gives null, and stderr is not read.
     */
    public static String nativeExec(String cmd) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            StringBuffer output = new StringBuffer();
            BufferedReader reader =
                                new BufferedReader(new InputStreamReader(process.getInputStream()));
            
            String line = reader.readLine();
            if (line != null) {
                output.append(line);
                while((line = reader.readLine()) != null) {
                    output.append(EOL);
                    output.append(line);
                }
            }
            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            AVerLog.e(e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        
        return null;
    }

    /**
     * Writing "exit" right after the command makes the shell end, so reading to end of stream
     * collects the output of this one command.
     */
    public static String nativeShExec(String cmd) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("sh");

            DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
            StringBuffer output = new StringBuffer();
            BufferedReader reader =
                                new BufferedReader(new InputStreamReader(process.getInputStream()));
            stdin.writeBytes(cmd+EOL);
            stdin.flush();
            
            stdin.writeBytes("exit" + EOL);
            stdin.flush();

            String line = reader.readLine();
            if (line != null) {
                output.append(line);
                while((line = reader.readLine()) != null) {
                    output.append(EOL);
                    output.append(line);
                }
            }

            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            AVerLog.e(e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return null;
    }

    /**
     * Same as nativeShExec, but the command runs under su.
     */
    public static String nativeSuExec(String cmd) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
            StringBuffer output = new StringBuffer();
            BufferedReader reader =
                                new BufferedReader(new InputStreamReader(process.getInputStream()));
            stdin.writeBytes(cmd+EOL);
            stdin.flush();
            
            stdin.writeBytes("exit" + EOL);
            stdin.flush();

            String line = reader.readLine();
            if (line != null) {
                output.append(line);
                while((line = reader.readLine()) != null) {
                    output.append(EOL);
                    output.append(line);
                }
            }

            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            AVerLog.e(e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return null;
    }

    /**
     * Restarts the persistent shell only when it is not already root: release makes the current
     * shell exit, and init(true) starts su.
     */
    public synchronized void su() {
        if (m_bSu == false) {
            release();
            init(true);
        }
    }
    /**
     * [synchronized]
     * 
     * 1. check Shell is initial
     * 2. send commandString to shell
     * 3. For the return value:
     *      - bResponse is true, wait response. If it receives response, return content. Otherwise,
     *          return null;
     *      - bResponse is false, return null without waiting.
     */
    public synchronized String exec(String commandString) {
        return exec(commandString, true);
    }
    
    public synchronized String exec(String commandString, boolean bResponse) {
        AVerLog.d(commandString);
        
        // Does nothing after a successful start, so every call reuses the same process.
        init();
        try {
            DataOutputStream stdin = new DataOutputStream(m_shell.getOutputStream());
            stdin.writeBytes(commandString+EOL);
            stdin.flush();
            
            // When no response is wanted, the command's output is left unread on the process's
            // output stream.
            if (bResponse) {
                return waitResponse();
            }
            
        } catch (Exception e) {
            AVerLog.e(e);
        }
        
        return null;
    }
    
    @Override
    protected void finalize() throws Throwable {
        release();
        
        super.finalize();
    }
    
    private synchronized void init() {
        init(false);
    }
    
    /**
     * A new process is started only when m_shell is null, so a shell that is still open keeps its
     * current sh or su mode.
     */
    private synchronized void init(boolean bRoot) {
        AVerLog.d("+");
        if (m_bInitial == false) {
            AVerLog.d("init shell, bRoot = " + bRoot);
            try {
                if (m_shell == null) {
                    String cmd = "sh";
                    if (bRoot) {
                        cmd = "su";
                    }
                    m_shell = Runtime.getRuntime().exec(cmd);
                    m_bSu = bRoot;
                }
                m_bInitial = true;
            } catch (Exception e) {
                AVerLog.e(e);
            }
        }
    }
    
    private synchronized void release() {
        AVerLog.d("+");
        try {
            if (m_bInitial == true) {
                // exec calls init, which does nothing here because m_bInitial is still true.
                exec("exit", false);
                // Blocks until the shell has ended; only then are the fields cleared, so the next
                // init starts a fresh process.
                m_shell.waitFor();
                m_shell = null;
                m_bInitial = false;
            }
        } catch (Exception e) {
            AVerLog.e(e);
        }
    }
    
    private synchronized String waitResponse() {
        AVerLog.d("+");
        try {
            DataOutputStream stdin = new DataOutputStream(m_shell.getOutputStream());
            BufferedReader reader =
                                new BufferedReader(new InputStreamReader(m_shell.getInputStream()));
            
            String line;
            StringBuffer content = new StringBuffer();

            // If output is already waiting, one line of it is taken before the marker is
            // requested.
            if (reader.ready()) {
                // header
                line = reader.readLine();
                if (line != null) {
                    content.append(line);
                    content.append(EOL);
                }
            }
           
            stdin.writeBytes("echo "+RESPONSE+ EOL);
            stdin.flush();

            // If the stream ends before the marker arrives, whatever was read so far is returned.
            while ((line = reader.readLine()) != null) {
                content.append(line);
                content.append(EOL);
                if (line.endsWith(RESPONSE)) {
                    // With a one-character separator, output lines "a" and "b" build
                    // "a\nb\n__END__\n". Cutting seven characters here and one separator below
                    // leaves "a\nb\n", and a command with no output gives "".
                    content.setLength(content.length() - RESPONSE.length());
                    break;
                }
            }
            
            if (content.length() >= EOL.length()) {
                content.setLength(content.length() - EOL.length());
            }
            
            return content.toString();
        } catch (Exception e) {
            AVerLog.e(e);
        }
        
        return null;
    }
}
