/*
 * Keeps best-time tables for three difficulty levels, stores them in a record store and drives the
 * forms for entering a name, submitting a score and viewing tables. The scores and names arrays
 * are indexed [table][level][rank]: table 0 is the local list, table 1 is filled from a server
 * reply by handleResponse, and the state field picks which one showScores draws. A finished game
 * calls insertScore; saving the name rewrites that level's record, then either offers an upload or
 * shows the local table. enterMode opens the viewer directly or, in state 1, starts a fetch first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScores implements CommandListener {
    public BombsApp app;

    public Display display;

    private Command closeCommand, backCommand, nextLevelCommand,
                            saveNameCommand, submitCommand, menuCommand;

    public Form scoreForm;

    public int levelIndex;

    public int entryIndex;

    public TextField nameField;

    public String playerName;

    public String oldName;

    public Displayable previousDisplayable;

    /**
     * 0 selects the local table and 1 the online one; showScores uses it both for the form title
     * and as the first array index.
     */
    public byte state;

    public final String defaultPlayerName;

    public final String gameName = "Bombs";

    public final String defaultPortalCode = "ExamplePortal";

    public final String defaultUrl = "http://scores.example/hiscore/in";

    public String portalCode = defaultPortalCode;

    public String gameCode = gameName;

    public final String[] levelNames = { "easy", "normal", "hard" };

    public final String recordStoreName = "Bombs HighScore";

    /**
     * Values are times in thousandths of a second, and lower ranks higher.
     */
    public int[][][] scores;

    public String[][][] names;

    public static int highscoreUploadFlag = 1;

    /**
     * The default table for level k starts at thresholds[k] and adds increments[k] per rank, so
     * easy runs 100.000, 120.000 up to 280.000 secs.
     */
    public final int[] thresholds = { 100000, 200000, 300000 };

    public final int[] increments = { 20000, 40000, 60000 };

    public final int maxEntries = 10;

    public String url = defaultUrl;

    /**
     * Defaults are built first and then overwritten from the record store; a store error is only
     * printed, leaving the defaults and an empty player name in use.
     */
    public HighScores(BombsApp app) throws Exception {
        String s;
        byte[] data = null;
        RecordStore store = null;
        int index;
        defaultPlayerName = TextResources.getText(23);
        closeCommand = new Command(TextResources.getText(12), Command.BACK, 1);
        backCommand = new Command(TextResources.getText(13), Command.BACK, 1);
        nextLevelCommand = new Command(TextResources.getText(14), Command.SCREEN, 1);
        saveNameCommand = new Command(TextResources.getText(11), Command.BACK, 1);
        submitCommand = new Command(TextResources.getText(11), Command.SCREEN, 1);
        menuCommand = new Command(TextResources.getText(12), Command.BACK, 1);
        previousDisplayable = null;
        oldName = "";
        playerName = "";
        // Registers this object in the static field of ScoreUploadThread before any upload can
        // start.
        ScoreUploadThread.resultListener = this;
        this.app = app;
        display = Display.getDisplay(app);


        // Application properties, when set, override the game code, portal code and upload
        // address; absent ones keep the defaults.
        s = app.getAppProperty("ProvisionX-Highscore-gameCode");
        if (s != null) {
            gameCode = s;
        }


        s = app.getAppProperty("ProvisionX-Highscore-portalCode");
        if (s != null) {
            portalCode = s;
        }


        s = app.getAppProperty("ProvisionX-Highscore-Url");
        if (s != null) {
            url = s;
        }

        // Only table 0 gets defaults; table 1 stays null until a server reply fills it, and
        // showScores skips null names.
        names = new String[2][levelNames.length][maxEntries];
        scores = new int[2][levelNames.length][maxEntries];
        for (int k = 0; k < levelNames.length; k++) {
            for (int j = 0; j < maxEntries; j++) {
                scores[0][k][j] = thresholds[k] + (j * increments[k]);
                names[0][k][j] = defaultPlayerName;
            }
        }

        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            int recordSetSize = store.getNumRecords();
            // The store must hold one record per level plus one for the player name, four in all;
            // any other count, including a new empty store, gets it deleted and rewritten with the
            // defaults.
            if (recordSetSize != 1 + levelNames.length) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                store = RecordStore.openRecordStore(recordStoreName, true);
                // Records are added in order, so in the fresh store level i gets id i + 1 and the
                // name record id 4, the numbering the read branch relies on.
                for (int i = 0; i < levelNames.length; i++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // Each level record is ten pairs of an int score and a UTF name, read back in
                    // the same order.
                    for (int j = 0; j < maxEntries; j++) {
                        dos.writeInt(scores[0][i][j]);
                        dos.writeUTF(names[0][i][j]);
                    }
                    data = baos.toByteArray();
                    store.addRecord(data, 0, data.length);
                    dos.close();
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // playerName is still empty here, so the name record starts blank.
                dos.writeUTF(playerName);
                data = baos.toByteArray();
                store.addRecord(data, 0, data.length);
                dos.close();
                store.closeRecordStore();

            } else {
                for (index = 0; index < levelNames.length; index++) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(store
                            .getRecord(index + 1));
                    DataInputStream dis = new DataInputStream(bais);
                    for (int j = 0; j < maxEntries; j++) {
                        scores[0][index][j] = dis.readInt();
                        names[0][index][j] = dis.readUTF();
                    }
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(store
                        .getRecord(levelNames.length + 1));
                DataInputStream dis = new DataInputStream(bais);
                playerName = dis.readUTF();
                // oldName mirrors the stored name so a later save can tell whether the name record
                // needs rewriting.
                oldName = playerName;
                store.closeRecordStore();
                store = null;

            }
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    public void showSubmitMenu() {
        Form form = new Form(TextResources.getText(26));
        form.append(TextResources.getText(27));
        form.addCommand(submitCommand);
        form.addCommand(menuCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The name goes into the slot insertScore just filled, then the whole record of the
        // current difficulty is rewritten.
        if (command == saveNameCommand) {
            try {
                oldName = playerName;
                playerName = nameField.getString();
                names[0][MinesweeperCanvas.difficulty][entryIndex] = playerName;
                RecordStore store = RecordStore.openRecordStore(recordStoreName,
                        true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                byte[] data = null;
                for (byte i = 0; i < maxEntries; i++) {
                    dos.writeInt(scores[0][MinesweeperCanvas.difficulty][i]);
                    dos.writeUTF(names[0][MinesweeperCanvas.difficulty][i]);
                }
                data = baos.toByteArray();
                dos.close();
                store.setRecord(1 + MinesweeperCanvas.difficulty, data, 0, data.length);
                // The separate name record is rewritten only when the entered name differs from
                // the previous one.
                if (!oldName.equals(playerName)) {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    dos.writeUTF(playerName);
                    data = baos.toByteArray();
                    dos.close();
                    store.setRecord(1 + MinesweeperCanvas.difficultyCount, data, 0, data.length);
                }
                store.closeRecordStore();
                store = null;
            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
            }
            // highscoreUploadFlag decides whether saving a name offers the submit screen or goes
            // straight to the local table.
            if (highscoreUploadFlag == 1) {
                showSubmitMenu();
            } else {
                state = 0;
                showScores();
            }
        } else if (command == submitCommand) {
            // state 1 makes the next showScores draw the online table once a reply arrives.
            state = 1;
            Form form = new Form(TextResources.getText(26));
            form.append(TextResources.getText(29));
            form.addCommand(menuCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            try {
                // Request code 1 sends the name, level name and score of the entry just saved, the
                // score as a decimal string in thousandths.
                new ScoreUploadThread(url, 1,
                        gameCode, portalCode,
                        names[0][MinesweeperCanvas.difficulty][entryIndex],
                        levelNames[MinesweeperCanvas.difficulty], ""
                                + scores[0][MinesweeperCanvas.difficulty][entryIndex], true);
            } catch (Exception e) {
            }
        } else if (command == menuCommand) {
            state = 0;
            showScores();
        } else if (command == backCommand) {
            display.setCurrent(previousDisplayable);
        } else if (command == nextLevelCommand) {
            // Cycles levels 0, 1, 2 and back to 0.
            levelIndex++;
            if (levelIndex >= levelNames.length) {
                levelIndex = 0;
            }
            showScores();
        } else if (command == closeCommand) {
            display.setCurrent(previousDisplayable);
        }
    }

    /**
     * Walks ranks from best to worst and takes the first whose stored time is strictly greater, so
     * a tie lands below the existing entry. Example with the easy defaults: 115000 is not below
     * 100000 but is below 120000, so j is 1, indices 1 to 8 move down one, the 280000 entry drops
     * off and 115000 sits at index 1. Returns false with no form shown when the time beats none of
     * the ten.
     */
    public boolean insertScore(int score, Displayable previous) {
        int i, j;
        previousDisplayable = previous;
        for (j = 0; j < maxEntries; j++) {
            if (score < scores[0][MinesweeperCanvas.difficulty][j]) {
                levelIndex = MinesweeperCanvas.difficulty;
                // The name at index j keeps the shifted copy until saveNameCommand replaces it.
                for (i = (maxEntries - 1); i > j; i--) {
                    scores[0][MinesweeperCanvas.difficulty][i] = scores[0][MinesweeperCanvas.difficulty][i - 1];
                    names[0][MinesweeperCanvas.difficulty][i] = names[0][MinesweeperCanvas.difficulty][i - 1];
                }
                entryIndex = j;
                scores[0][MinesweeperCanvas.difficulty][j] = score;
                Form form = new Form(TextResources.getText(24) + "-"
                        + SplashMenuCanvas.difficultyNames[MinesweeperCanvas.difficulty]);
                String[] params = new String[2];
                params[0] = "" + (j + 1);
                // Adding 1000 before dropping the first digit pads the remainder to three digits,
                // e.g. 45007 gives "45" + "." + "1007".substring(1), which is "45.007".
                params[1] = "" + (score / 1000) + "." + ("" + (1000 + score % 1000)).substring(1);
                // Text 25 takes two %U values in order, the 1-based rank and the formatted time;
                // the field is prefilled with the last saved name and holds at most 10 characters.
                nameField = new TextField(TextResources.formatText(25, params),
                        playerName, 10, TextField.ANY);
                form.append(nameField);
                form.addCommand(saveNameCommand);
                form.setCommandListener(this);
                display.setCurrent(form);
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 1 shows a waiting form with only a close command and starts a request with code 2; any
     * other mode shows the chosen table at once, starting from level 0.
     */
    public void enterMode(byte mode, Displayable previous) {
        state = mode;
        levelIndex = 0;
        previousDisplayable = previous;
        if (state == 1) {
            Form form = new Form(TextResources.getText(4));
            form.append(TextResources.getText(30));
            form.addCommand(closeCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            try {
                new ScoreUploadThread(url, 2,
                        gameCode, portalCode,
                        names[0][MinesweeperCanvas.difficulty][entryIndex],
                        levelNames[MinesweeperCanvas.difficulty], ""
                                + scores[0][MinesweeperCanvas.difficulty][entryIndex], true);
            } catch (Exception e) {
            }
        } else {
            showScores();
        }
    }

    public void showScores() {
        if (state == 0) {
            scoreForm = new Form(TextResources.getText(3));
        } else if (state == 1) {
            scoreForm = new Form(TextResources.getText(4));
        }
        scoreForm.append("-" + SplashMenuCanvas.difficultyNames[levelIndex] + "-\n");
        String s;
        String[] text = new String[maxEntries];
        for (int i = 0; i < maxEntries; i++) {
            // Slots cleared by handleResponse hold a null name and are left out, so a short online
            // list shows fewer lines.
            if (names[state][levelIndex][i] != null) {
                s = "" + (scores[state][levelIndex][i] / 1000) + "."
                        + ("" + (1000 + scores[state][levelIndex][i] % 1000)).substring(1);
                scoreForm.append((i + 1) + ". " + names[state][levelIndex][i] + "\n"
                        + "  " + s + " secs" + '\n');
            }

        }

        scoreForm.addCommand(backCommand);
        scoreForm.addCommand(nextLevelCommand);
        scoreForm.setCommandListener(this);
        display.setCurrent(scoreForm);
    }

    /**
     * Reply layout: a long that is skipped, then a status int. Status 3 continues with an ignored
     * int, a level count and the level tables; any other status with an ignored int and a reason
     * text that is only printed.
     */
    public void handleResponse(int command, byte[] data) {
        DataInputStream dis = null;
        Alert a = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.readLong();
            int indicator = dis.readInt();
            switch (indicator) {
            case 3:
                dis.readInt();
                // per level: its name, an entry count, then name/score pairs
                int levelCount = dis.readInt();
                for (int j = 0; j < levelCount; j++) {
                    dis.readUTF();
                    int k = dis.readInt();
                    // At most ten entries are kept per level; ranks past the reported count are
                    // cleared to a null name and score -1.
                    if (k > maxEntries) {
                        k = maxEntries;
                    }
                    for (int i = 0; i < maxEntries; i++) {
                        if (i < k) {
                            names[1][j][i] = dis.readUTF();
                            // Scores arrive as decimal strings; a malformed one throws, the catch
                            // below prints it, and the table is left partly updated.
                            scores[1][j][i] = Integer.parseInt(dis.readUTF());
                        } else {
                            names[1][j][i] = null;
                            scores[1][j][i] = -1;
                        }
                    }
                }
                // state is 1 after both submitCommand and enterMode(1), so the online table is
                // drawn.
                showScores();
                break;
            default:
                dis.readInt();
                String reason = dis.readUTF();
                System.out.println(reason);
                // When command is 2, the code enterMode sends, an error alert shows for one second
                // and then returns to the screen enterMode was called from; otherwise the submit
                // prompt returns so the user can retry or go to the local table.
                if (command == 2) {
                    a = new Alert(TextResources.getText(4), TextResources
                            .getText(31), null, AlertType.ERROR);
                    a.setTimeout(1000);
                    display.setCurrent(a, previousDisplayable);
                } else {
                    Form form = new Form(TextResources.getText(26));
                    form.append(TextResources.getText(28));
                    form.addCommand(submitCommand);
                    form.addCommand(menuCommand);
                    form.setCommandListener(this);
                    display.setCurrent(form);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
