/*
 * Drives the DraleMex window end to end. Each test writes a registry export naming the game
 * folder, starts the program, creates .xfm files in a temporary folder and fires button handlers
 * directly, then checks file contents and status labels. The CSV sits in the working directory and
 * is shared by all tests, so each test writes or deletes it before starting. The window and the
 * default locale are reset after every test.
 */
package dralemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs under a display with the registry stand-in (stubs/), in target/work, where the CSV is read.
class DraleMexTest {
    static final Path CSV = Paths.get("new_roll_damping.csv");
    static final Locale LOCALE = Locale.getDefault();
    static final String XFM = "<FlightModel><Tuning pFactor_frac=\"1.0\"/><Ailerons effectiveness_frac=\"1.0\"/>"
            + "<Roll damping_frac=\"%s\" spinStability_frac=\"0.5\"/></FlightModel>";

    @TempDir
    Path dir;

    // starts the program on a registry export whose CFS3Path is woffPath
    void start(String woffPath) throws IOException {
        // Backslashes in the path are doubled because a .reg file escapes them inside quoted
        // strings; the stub undoes this when it reads the value.
        Path reg = Files.writeString(dir.resolve("test.reg"), "Windows Registry Editor Version 5.00\r\n\r\n"
                + "[HKEY_CURRENT_USER\\Software\\VB and VBA Program Settings\\OFFManager4\\Settings]\r\n"
                + "\"CFS3Path\"=\"" + woffPath.replace("\\", "\\\\") + "\"\r\n");
        System.setProperty("registry.file", reg.toString());
        DraleMex.main(new String[0]);
    }

    Frame window() {
        // The status label sits in a container whose parent is the program's frame.
        return (Frame) DraleMex.statusLabel.getParent().getParent();
    }

    @AfterEach
    void close() {
        window().dispose();
        Locale.setDefault(LOCALE);
    }

    // fires the button's own listeners, as a click does
    void click(String label) {
        // Looks only among the status label's siblings; the listeners run on the calling thread,
        // so their effects are in place for the next assertion.
        for (Component c : DraleMex.statusLabel.getParent().getComponents()) {
            if (c instanceof Button && ((Button) c).getLabel().equals(label)) {
                for (ActionListener l : c.getListeners(ActionListener.class)) {
                    l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ((Button) c).getActionCommand()));
                }
            }
        }
    }

    // the file of a variant, as the program names it (a backslash is a plain character here)
    Path xfm(String variant, String suffix) {
        return dir.resolve("WOFF\\aircraft\\" + variant + "\\" + variant + ".xfm" + suffix);
    }

    Path write(String variant, String suffix, String content) throws IOException {
        return Files.writeString(xfm(variant, suffix), content);
    }

    static double attribute(Path file, String name) throws IOException {
        // Takes the first occurrence of the attribute; the name goes into the regex unquoted, and
        // a missing attribute makes group throw IllegalStateException.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(Files.readString(file));
        m.find();
        // Double.parseDouble accepts only a decimal point, so a comma-formatted value written
        // under Locale.GERMANY would fail here.
        return Double.parseDouble(m.group(1));
    }

    @Test
    void startReadsTheGameFolderFromTheRegistry() throws IOException {
        start("C:\\Games\\WOFF");
        assertEquals("Roll mod by AceModder v2.1", window().getTitle());
        // The registry value C:\Games\WOFF gives the aircraft folder C:\Games\WOFF\aircraft\ with
        // its trailing backslash.
        assertEquals("C:\\Games\\WOFF\\aircraft\\", DraleMex.ACPath);
    }

    @Test
    void modPatchesEachVariantFromItsOriginal() throws IOException {
        Files.writeString(CSV, "Camel,1.5\n");
        // With dir + "/WOFF" the aircraft folder ends in backslashes, which on Linux become part
        // of file names, matching what xfm builds.
        start(dir + "/WOFF");
        String sqd = String.format(XFM, "2.5"), sq2 = String.format(XFM, "1.0");
        Path sqdFile = write("Camel_Sqd", "", sqd), sq2File = write("Camel_SQ2", "", sq2);
        // The second run starts from files the first run already modded, so equal results show
        // each variant is patched from its .bak original rather than compounding. The .bak checks
        // show the backups are not overwritten.
        for (int run = 0; run < 2; run++) {
            Locale.setDefault(run == 0 ? LOCALE : Locale.GERMANY); // a decimal-comma locale writes the same values
            click("Appy Roll mod");
            assertEquals(sqd, Files.readString(xfm("Camel_Sqd", ".bak")));
            assertEquals(sq2, Files.readString(xfm("Camel_SQ2", ".bak")));
            for (Path f : new Path[]{sqdFile, sq2File}) {
                assertEquals(1.2, attribute(f, "effectiveness_frac"), 1e-4);
                assertEquals(1, attribute(f, "spinStability_frac"));
                assertEquals(0.8, attribute(f, "pFactor_frac"), 1e-4);
            }
            // With the CSV factor 1.5, an original damping of 2.5 is expected to become 2.0, and
            // 1.0 to become 0.9.
            assertEquals(2.0, attribute(sqdFile, "damping_frac"), 1e-4);
            assertEquals(0.9, attribute(sq2File, "damping_frac"), 1e-4);
        }
    }

    @Test
    void restoreCopiesEachBackupBackAndDeletesIt() throws IOException {
        Files.writeString(CSV, "Camel,1.5\nSpad,1.2\n");
        start(dir + "/WOFF");
        write("Camel_Sqd", "", "modded");
        write("Camel_Sqd", ".bak", "stock Camel_Sqd");
        // This variant has no backup, so restore must leave it as it is.
        write("Camel_SQ1", "", "no backup");
        write("Spad_AC5", "", "modded");
        write("Spad_AC5", ".bak", "stock Spad_AC5");
        click("Restore WOFF settings");
        for (String variant : new String[]{"Camel_Sqd", "Spad_AC5"}) {
            assertEquals("stock " + variant, Files.readString(xfm(variant, "")));
            assertFalse(Files.exists(xfm(variant, ".bak")));
        }
        assertEquals("no backup", Files.readString(xfm("Camel_SQ1", "")));
        // The restored and skipped counts add up to 22 files tried for the two CSV rows.
        assertEquals("2 Files Succesfully Restored", DraleMex.statusLabel.getText());
        assertEquals("20 Files skipped/missing", DraleMex.statusLabel2.getText());
    }

    @Test
    void missingCsvTouchesNoFile() throws IOException {
        // The restore button also depends on the CSV: with the CSV missing, the backup stays and
        // the modded file is not replaced.
        Files.deleteIfExists(CSV);
        start(dir + "/WOFF");
        write("Camel_Sqd", "", "modded");
        write("Camel_Sqd", ".bak", "stock");
        for (String button : new String[]{"Appy Roll mod", "Restore WOFF settings"}) {
            click(button);
            assertEquals("File new_roll_damping.csv is missing or corrupted!", DraleMex.statusLabel.getText());
            assertEquals("modded", Files.readString(xfm("Camel_Sqd", "")));
            assertEquals("stock", Files.readString(xfm("Camel_Sqd", ".bak")));
        }
    }
}
