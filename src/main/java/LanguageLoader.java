/*
 * Fills the shared strings table with 191 strings read in order from a per-language resource,
 * upper-casing all but four entries. The label arrays use the same language index as loadLanguage.
 * Resources are looked up through the class of Hulk.midlet, so startApp must have run first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class LanguageLoader {
    /**
     * Indexes 0 to 5 match the entries of languageNames, selectLabels and exitLabels, while any
     * other index, such as 6 or -1, falls through to the US file.
     */
    public static String[] strings;
   
    public static String[] languageNames = {
	"English ",
	"Français",
        "Deutsch",
        "Italiano",
        "Español",
        "Cesky"
    };
    
    public static String[] selectLabels = {
	"Select",
	"Sélect.",
        "Auswa.",
        "Selez.",
        "Selec.",
        "Vybrat"
    };
    
    public static String[] exitLabels = {
	"Exit",
	"Quitt.",
        "Verl.",
        "Uscire",
        "Salir",
        "Konec"
    };
    
    static {
        strings = new String[191];
    }
    
    public LanguageLoader() {
        
    }
    
    public static void loadLanguage(int index) {
        String file = "";
        
        // Indexes 0 to 5 match the entries of languageNames, selectLabels and exitLabels, while
        // any other index, such as 6 or -1, falls through to the US file.
        switch (index) {
            case 0:
                file = "/EnglishFull_utf.txt";
                break;
            case 1:
                file = "/FrenchFull_utf.txt";
                break;
            case 2:
                file = "/GermanFull_utf.txt";
                break;
            case 3:
                file = "/ItalianFull_utf.txt";
                break;
            case 4:
                file = "/SpanishFull_utf.txt";
                break;
            case 5:
                file = "/CzechFull_utf.txt";
                break;
            default:
                file = "/USFull_utf.txt";
                
        }
        
        // Any failure, such as a missing resource or a file with fewer than 191 entries, is only
        // printed, and entries not yet read keep their previous values.
        try {
            InputStream inputStream = Hulk.midlet.getClass().getResourceAsStream(file);
            DataInputStream d = new DataInputStream(inputStream);
            
		for (int i = 0; i < strings.length; ++i) {
                    // Each entry is stored by readUTF as a two-byte length followed by modified
                    // UTF-8 bytes.
                    strings[i] =  d.readUTF();
                    // A few entries keep their original case
                    if (i != 59 && i != 58 && i != 32 && i != 188) {
                        strings[i] = strings[i].toUpperCase();    
                    }
		}
            
            System.gc();
            
            inputStream.close();
            
            System.gc();
        }
        catch (Exception ex) {  
          System.out.println("Error loading language: " + ex.toString());
        }
    }
    
}
