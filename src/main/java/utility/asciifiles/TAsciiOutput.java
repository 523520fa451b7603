package utility.asciifiles;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes text files.
 */
public class TAsciiOutput {

  /**
   * Writes Content to FileName in place of what was there. An I/O error is printed, not thrown.
   */
  public static void writeContent(String FileName, String Content) {
    try (FileWriter Writer = new FileWriter(FileName, false)) {
      Writer.write(Content);
    }
    catch (IOException e) {
      System.out.println("TAsciiOutput.writeContent: Error writing " + FileName + ": " + e.getMessage());
    }
  }
}
