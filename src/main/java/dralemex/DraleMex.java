/*
 * Patches flight-model .xfm files under an install folder to change roll handling, driven by a
 * small AWT window with three buttons. main builds the window and then reads the install folder
 * from the Windows registry into ACPath. The Mod and Stock commands go through
 * ButtonClickListener, which first calls CSVReader to fill the shared aircraft list from
 * new_roll_damping.csv. Mod restores each .xfm that has a .bak, then backs up and edits every
 * existing .xfm through modAircraft; Stock copies each .bak back and deletes it. Per-file tallies
 * live in the static counter and missing fields and are shown in the two status labels.
 */
package dralemex;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DraleMex {
/**
 * Each suffix is appended to a CSV type name to form both the folder and the file base name, so
 * type "T" with "_SQ1" gives ACPath + "T_SQ1\T_SQ1.xfm"; every type is tried with all eleven
 * suffixes.
 */
static String[] ext = new String[]{"_Sqd","_SQ1","_SQ2","_SQ3","_SQ4","_QC1","_AC1","_AC2","_AC3","_AC4","_AC5"};
/**
 * Install folder plus "\aircraft\", with a trailing separator so type folder names can be appended
 * directly.
 */
static String ACPath;
/**
 * Refilled by CSVReader on every Mod or Stock press, one entry per CSV line that has at least two
 * comma-separated fields.
 */
static ArrayList<ACmod>  aircraft= new ArrayList<>();
static ArrayList<ACmod>  stockaircraft= new ArrayList<>();
static Label statusLabel;
static Label statusLabel2;
static Label ailEff;
static Label spinStab;
static Label aoaRed;
static Label pFact;
static Label playerLabel;
static Label dummyLabel1,dummyLabel2;
static Checkbox spin,aoa; 
static TextField aileron,propFactor,plDamp;
/**
 * Count of files restored or patched in the current pass, shown in statusLabel.
 */
static int counter=0;
/**
 * Count of type/suffix combinations with no usable file or a failed edit, shown in statusLabel2.
 */
static int missing=0;

/**
 * Set by CSVReader and returned by it: true when the CSV is absent or unreadable, so callers only
 * run their file loops when it is false.
 */
static boolean error;
    public static void main(String[] args) {
    String WOFFPath = "";
    Frame dlg = new Frame();
    dlg.setTitle("Roll mod by AceModder v2.1");
    Panel panel = new Panel();
    panel.setBackground(Color.gray);
    dlg.add(panel);
    dlg.setLocation(800,500);
    dlg.setSize(400,150);
    final GridLayout layout = new GridLayout(3,3);
    layout.setHgap(10);
    layout.setVgap(5);
    // Closing the window ends the JVM, the same as the Exit button.
    dlg.addWindowListener(new WindowAdapter() {
       @Override
        public void windowClosing(WindowEvent windowEvent){
            System.exit(0);
        }        
      });
    statusLabel = new Label();
    statusLabel.setAlignment(Label.CENTER);
    statusLabel.setText("Select one of options below:                                      ");
    dummyLabel1 = new Label ();
    dummyLabel1.setText( "" );
    dummyLabel2 = new Label ();
    dummyLabel2.setText( "" );
    statusLabel2 = new Label();
    statusLabel2.setAlignment(Label.CENTER);
    statusLabel2.setText("                                                     ");
    panel.add(statusLabel);
    panel.add(dummyLabel1);
    panel.add(dummyLabel2);
    Button btn1 = new Button("Appy Roll mod");
    Button btn2 = new Button("Restore WOFF settings");
    Button btn3 = new Button("Exit");
    btn1.setActionCommand("Mod");
    btn2.setActionCommand("Stock");
    btn3.setActionCommand("Exit");
    btn1.addActionListener(new ButtonClickListener());
    btn2.addActionListener(new ButtonClickListener());
    btn3.addActionListener(new ButtonClickListener());
    panel.add(btn1);
    panel.add(btn2);
    panel.add(btn3);
    panel.add(statusLabel2);
    dlg.setVisible(true);
    panel.setVisible(true);
    dlg.setFocusable(false);
   
    try {
            // -2147483647 is HKEY_CURRENT_USER (0x80000001)
            WOFFPath = WinRegistry.readString(
            -2147483647,
            "Software\\VB and VBA Program Settings\\OFFManager4\\Settings", "CFS3Path");
    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
            Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
    }
   
    // If the registry read throws, WOFFPath keeps its empty initial value and ACPath becomes just
    // "\aircraft\".
    ACPath=WOFFPath+"\\aircraft\\";
    }
    
    /**
     * Shared by all three buttons and keeps no state of its own; it dispatches on the action
     * command string and works only through the static fields.
     */
    private static class ButtonClickListener implements ActionListener {
      @Override
      public void actionPerformed( ActionEvent e ) {        
        String command = e.getActionCommand();
        
        if( command.equals( "Mod" ) )  {
            counter=0;
            missing=0;
                // CSVReader returns its error flag, so the negation means the CSV loaded;
                // otherwise the label already shows the missing-file message.
                if(!CSVReader()) {
                 // first restore every file that already has a backup
                 for(int i=0;i<aircraft.size();i++){
                for(int t=0;t<ext.length;t++){
                    // For type "T" and suffix "_AC1" this is ACPath + "T_AC1\T_AC1.xfm"; the
                    // backup is the same path with ".bak" appended.
                    String fPath= ACPath+aircraft.get(i).getType()+ext[t]+"\\"+aircraft.get(i).getType()+ext[t]+".xfm";
                    String backupFPath = ACPath+aircraft.get(i).getType()+ext[t]+"\\"+aircraft.get(i).getType()+ext[t]+".xfm"+".bak";
                    System.out.println(fPath);
                    File targetFile = new File(fPath);
                    boolean exists = targetFile.exists();
                    File backupFile = new File(backupFPath);
                    boolean existBackup = backupFile.exists();
                    // Putting the backup back first makes each Mod start from the saved values, so
                    // pressing Mod again does not compound the 1.2 and 0.8 multipliers in
                    // modAircraft.
                    if(exists && existBackup){
                        System.out.println("Overwriting file "+aircraft.get(i).getType()+ext[t]+" from backup");
                      try {
                          Files.copy(backupFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                      } catch (IOException ex) {
                          Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
                      }
                      counter++;
                    }else{
                        missing++;
                    }                
                }
            }
            statusLabel.setText(counter+" Files Succesfully Restored");
            counter=0;
            missing=0;
            statusLabel.setText("Modifying Aircraft FM data ");        
            for(int i=0;i<aircraft.size();i++){
                for(int t=0;t<ext.length;t++){                    
                    String fPath= ACPath+aircraft.get(i).getType()+ext[t]+"\\"+aircraft.get(i).getType()+ext[t]+".xfm";
                    String backupFPath = ACPath+aircraft.get(i).getType()+ext[t]+"\\"+aircraft.get(i).getType()+ext[t]+".xfm"+".bak";
                    System.out.println(fPath);
                    File targetFile = new File(fPath);
                    boolean exists = targetFile.exists();
                    File backupFile = new File(backupFPath);
                    boolean existBackup = backupFile.exists();
                    
                    // The file was just restored from its backup in the first pass, so it can be
                    // edited without making a new backup.
                    if(existBackup && exists){
                        System.out.println("1.Modding file "+aircraft.get(i).getType()+ext[t]);  
                        try {
                            double pl = Double.parseDouble(aircraft.get(i).getDamp());
                            pl=pl+0.5;
                            
                            // _Sqd and _QC1 variants get the damping raised by 0.5
                            String zaokr = String.format(Locale.ROOT, "%1$.2f", pl);
                            if(!ext[t].equalsIgnoreCase("_Sqd") && !ext[t].equalsIgnoreCase("_QC1")) {
                                modAircraft(fPath, aircraft.get(i).getDamp());
                            }else{
                                modAircraft(fPath, zaokr);
                            } 
                            counter++;
                        } catch (IOException | SAXException | TransformerException ex) {
                            Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
                            missing++;
                        }
                    }else if(exists){
                        try {
                            Files.copy(targetFile.toPath(), backupFile.toPath());
                            System.out.println("Creating backup file "+aircraft.get(i).getType()+ext[t]);
                        } catch (IOException ex) {
                            Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        try {                           
                            System.out.println("2.Modding file "+aircraft.get(i).getType()+ext[t]);  
                            double pl = Double.parseDouble(aircraft.get(i).getDamp());
                            pl=pl+0.5;
                            
                            String zaokr = String.format(Locale.ROOT, "%1$.2f", pl);
                            if(!ext[t].equalsIgnoreCase("_Sqd") && !ext[t].equalsIgnoreCase("_QC1")) {
                                modAircraft(fPath, aircraft.get(i).getDamp());
                            }else{
                                modAircraft(fPath, zaokr);
                            }  
                            counter++;
                        } catch (IOException | SAXException | TransformerException ex) {
                            Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
                            missing++;
                        }
                    }else{
                        missing++;
                }
            }
        }
    // Final tallies of the edit pass; the first pass's counts were reset before it.
    statusLabel.setText(counter+" Files Succesfully Patched");
    statusLabel2.setText(missing+" Files skipped/missing");
        }
    }else if( command.equals( "Stock" ) ){
       // Stock reloads the CSV too, so only types listed there are restored.
       counter=0;
       missing=0;
       statusLabel.setText("Aircraft FM reverting to WOFF stock settings");
       System.out.println("Command Stock executing");
       if(!CSVReader()){  
        for(int i=0;i<aircraft.size();i++){
            for(int t=0;t<ext.length;t++){
                String fPath= ACPath+aircraft.get(i).getType()+ext[t]+"\\"+aircraft.get(i).getType()+ext[t]+".xfm";
                String backupFPath = ACPath+aircraft.get(i).getType()+ext[t]+"\\"+aircraft.get(i).getType()+ext[t]+".xfm"+".bak";
                System.out.println(fPath);
                File targetFile = new File(fPath);
                boolean exists = targetFile.exists();
                File backupFile = new File(backupFPath);
                boolean existBackup = backupFile.exists(); 
                if(exists && existBackup){
                    try {
                      Files.copy(backupFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                      // Removing the backup means a later Mod treats the restored file as
                      // unmodified and makes a fresh backup of it.
                      backupFile.delete();
                      counter++;
                    } catch (IOException ex) {
                        Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
                        missing++;
                    }
                    statusLabel.setText(counter+" Files Succesfully Restored");
                    statusLabel2.setText(missing+" Files skipped/missing");
                }else{
                    missing++;
                    // While no file has been restored yet in this pass, a skip is reported as the
                    // stock state; after the first restore, skips update the missing count
                    // instead.
                    if(counter==0){
                        statusLabel.setText("Planes already in WOFF stock settings");
                    }else{
                        statusLabel2.setText(missing+" Files skipped/missing");
                    }
                }            
            }
          }
        }
    }
    else{
      statusLabel.setText("Exiting");
      System.exit(0);
    }
  }
}
    /**
     * Reads new_roll_damping.csv from the working directory, splitting each line on commas with no
     * trimming or quoting, so "T,0.35" becomes ACmod("T","0.35"), extra fields are ignored and
     * spaces stay part of the type name. Returns true only when the file is missing or not
     * readable, after writing a message to statusLabel.
     */
    static boolean CSVReader(){
        String line = ""; 
        String csvFile = "new_roll_damping.csv";
	BufferedReader br = null;
	String cvsSplitBy = ",";        
        // Cleared first so the list always matches the current file, and stays empty when the file
        // is absent.
        aircraft.clear();
        File csv = new File(csvFile);
        // Checked up front so the FileReader below normally succeeds.
        boolean exists = csv.isFile() && csv.canRead();
        if(exists){
	try {
		br = new BufferedReader(new FileReader(csvFile));
                
	} catch (FileNotFoundException ex) {
            Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
        }
            try {
                while ((line = br.readLine()) != null) { 
                    String[] actype = line.split(cvsSplitBy);
                    // Lines with fewer than two fields, such as blank lines, are skipped.
                    if(actype.length<2) continue;
                    System.out.println(actype[0]+", value = "+actype[1]);
                    aircraft.add(new ACmod(actype[0],actype[1]));
                }
                System.out.println(aircraft.size());
        
            } catch (IOException ex) {
                Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
            }
        
        // Close failures are ignored, since the entries are already loaded.
        if (br != null) {
                try {
                        br.close();
                } catch (IOException e) {
		}
        }
        // Reached whenever the file existed, even if reading stopped early on an IOException, so a
        // partial list still counts as success.
        error=false;
        }else{
            statusLabel.setText("File "+csvFile+" is missing or corrupted!");
            error=true;
        }
        return error;
    }
    
    /**
     * Parses the .xfm at path, changes attributes on the first Ailerons, Roll and Tuning elements,
     * and writes the whole document back to the same path. Aileron effectiveness is multiplied by
     * 1.2, roll damping is set from value, spin stability is set to "1", and P-factor is
     * multiplied by 0.8. Parse and transform exceptions go to the caller, which counts the file as
     * missing.
     */
    static void modAircraft(String path , String value) throws SAXException, IOException, TransformerConfigurationException, TransformerException{
       try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Turning off external general and parameter entities keeps the parser from loading
            // content that an .xfm refers to outside itself.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder;         
            docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new File(path));
            
            Node ailerons = doc.getElementsByTagName("Ailerons").item(0);
            NamedNodeMap ail = ailerons.getAttributes();
            Node eff = ail.getNamedItem("effectiveness_frac");
            float aileroneff = Float.parseFloat(eff.getNodeValue());
            // For example, 0.5 becomes 0.6 and is written as "0.60000"; five decimals keep small
            // fractions from rounding away.
            aileroneff=(float) (aileroneff*1.2);
            String aeff = String.format(Locale.ROOT, "%1$.5f", aileroneff);
            eff.setNodeValue(aeff);
           
            Node roll = doc.getElementsByTagName("Roll").item(0);
            NamedNodeMap attr = roll.getAttributes();
            System.out.println(attr.item(0));
            Node nodeDamping = attr.getNamedItem("damping_frac");
	    System.out.println(attr.getNamedItem("damping_frac"));
	    // lower the roll damping to the given value, or by 10% if it is already below it
	    if( Float.parseFloat(nodeDamping.getNodeValue())>Float.parseFloat(value)){
                nodeDamping.setTextContent(value);
            }else{
                // For example, current "0.40" with value "0.50" is not above it, so it becomes
                // 0.36 and is written as "0.36".
                float rolldump = Float.parseFloat(nodeDamping.getNodeValue());
                rolldump = (float) (rolldump * 0.9);
                String r_dump = String.format(Locale.ROOT, "%1$.2f", rolldump);
                nodeDamping.setTextContent(r_dump);
            }
            Node nodeSpin = attr.getNamedItem("spinStability_frac");
            nodeSpin.setNodeValue("1");
          
            Node tuning = doc.getElementsByTagName("Tuning").item(0);
            NamedNodeMap tun = tuning.getAttributes();
            Node nodepFactor =  tun.getNamedItem("pFactor_frac");
            float pFactor = Float.parseFloat(nodepFactor.getNodeValue());
            // For example, 1.0 becomes 0.8 and is written "0.80"; two decimals round very small
            // results, so 0.004 would become "0.00".
            pFactor=(float) (pFactor*0.8);
            String pFactorStr = String.format(Locale.ROOT, "%1$.2f", pFactor);
            nodepFactor.setNodeValue(pFactorStr);

            // The document is fully parsed before this point, so writing the output over the same
            // file does not lose input.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(path));
            transformer.transform(source, result);
        } catch (ParserConfigurationException ex) {
        Logger.getLogger(DraleMex.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
