/*
 * Runs the whole game as a state machine. The host calls handleLifecycle, handleKey, handleTick
 * and paintScreen, and each one dispatches on the static state to the menus, LevelScreen,
 * PlayScreen, the score board or ExtraScreen. Screens request a move through changeState and
 * setPendingMenu, which only record nextState and pendingMenu. handleTick later applies these in
 * updateState and applyPendingMenu, running staged loaders while a progress bar is painted; a
 * loader gives up and is retried on a later tick whenever a pause has locked input. Volume,
 * language and a save flag are kept in record "s", and a modal dialog in menus[10] can cover any
 * screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the instance callbacks and the static helpers all work on one shared
 * game state.
 */
public class DCWind extends BaseScreen {

    /**
     * Submits pct / 25 to the score board under id -1. The 2500 passed when a stage is finished
     * gives 100, and a score of 1000 gives 40.
     */
    public static void showProgress(int pct) {
        scoreBoard.submit(-1, new int[]{pct / 25}, null);
    }

    /**
     * Keys are dropped while paused and for as long as transitionFrames is above 0 after a state
     * or menu switch. An open dialog takes keys first, but only once MenuScreen.openTime has
     * reached 256. A key that closes the dialog is then also passed on to the current state below.
     */
    public final void handleKey(int keyvalue, int keyaction) {
        if (transitionFrames > 0 || inputLocked) {
            return;
        }
        int gameKey = Engine.mapKey(keyvalue);
        if (overlayActive) {
            if (MenuScreen.openTime >= 256) {
                menus[10].keyPressed(keyvalue, keyaction);
                // The dialog closes on action 0 with game key 53, or on action 3 with key 1. It
                // also closes on any action-0 key while LevelScreen.bonusActive or
                // PlayScreen.skipRequested is set.
                if ((keyaction == 0 && gameKey == 53) || (keyaction == 3 && keyvalue == 1)) {
                    overlayActive = false;
                    overlaySuspended = false;
                }
                if (keyaction == 0 && (LevelScreen.bonusActive || PlayScreen.skipRequested)) {
                    overlayActive = false;
                    overlaySuspended = false;
                }
                // Both screens' flags are cleared on every key that reaches an opened dialog,
                // whether or not the key closed it.
                LevelScreen.clearFlags();
                PlayScreen.clearFlags();
            }
            // A dialog that is still open consumes the key, including keys that arrive before
            // openTime reaches 256.
            if (overlayActive) {
                return;
            }
        }
        // States without a case here, such as 0 and 13 while loading, ignore keys.
        switch (state) {
            case 7:
                scoreBoard.keyPressed(keyvalue, keyaction);
                return;
            case 8:
                ExtraScreen.keyPressed(keyvalue, keyaction);
                return;
            case 4: {
                LevelScreen.onKeyPressed(keyvalue, keyaction);
                return;
            }
            case 5:
            case 11:
            case 12: {
                PlayScreen.onKeyPressed(keyvalue, keyaction);
                return;
            }
            case 10:
                return;
            case 1: {
                menus[currentMenu].keyPressed(keyvalue, keyaction);
                // On the language list, a moved cursor is flagged so that handleMenuSelect updates
                // label 0 from the highlighted language on the next processed tick.
                if (currentMenu == 0 && lastSelection != menus[currentMenu].selectedIndex) {
                    selectionChanged = true;
                    return;
                }
                return;
            }
            case 2: {
                // Pushing timer to 3000 ends the wait early. updateLoading also needs counters[0]
                // to be at 50 or more before it moves on.
                if (keyaction == 0 || keyaction == 3) {
                    timer = 3000;
                }
                return;
            }
            case 3: {
                if (keyaction == 0 || keyaction == 3) {
                    timer = 3000;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Wipes progress: it resets and stores the level screen state, clears every entry of
     * PlayScreen.cleared, then rewrites the settings record.
     */
    private static void resetGame() {
        LevelScreen.resetState();
        LevelScreen.saveState();
        for (int i = 0; i < PlayScreen.cleared.length; i++) {
            PlayScreen.cleared[i] = false;
        }
        saveGame();
    }

    /**
     * Lifecycle 2 loads settings and opens the first menu, 0 pauses through startTransition, and 1
     * unlocks input so that ticks and keys run again. Other values are ignored.
     */
    public final void handleLifecycle(int lifecycle) {
        if (lifecycle == 2) {
            loadGame();
            // With feature 7 present, or only one language available, there is no language choice.
            // Otherwise counters[1] stays as loadGame set it.
            if (counters[1] == 0 && (Engine.getFeature(7) != null || Engine.getLanguages().length <= 1)) {
                counters[1] = 1;
            }
            // counters[1] still 0 means no language is chosen yet, so the language list (menu 0)
            // opens; otherwise the sound prompt (menu 1) opens. changeState(1, true) routes
            // through state 0, so loadResources builds the menus before applyPendingMenu shows the
            // pending one.
            if (counters[1] == 0) {
                changeState(1, true);
                setPendingMenu(0, true);
                return;
            } else {
                changeState(1, true);
                setPendingMenu(1, true);
                return;
            }
        } else if (lifecycle == 0) {
            startTransition();
            return;
        } else {
            if (lifecycle == 1) {
                inputLocked = false;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Pauses the game. It locks input so handleTick stops, hides any open dialog, and in gameplay
     * or ordinary menu states queues a pause menu that appears once input is unlocked. Setting
     * currentMusic to -1 makes the next setMusic call with a real track start playback again.
     */
    private static void startTransition() {
        transitionFrames = 2;
        currentMusic = -1;
        inputLocked = true;
        // overlaySuspended is also kept if it was already set, so a second pause does not lose the
        // pending overlay.
        if (overlayActive || overlaySuspended) {
            overlayActive = false;
            overlaySuspended = true;
        } else {
            overlaySuspended = false;
        }
        // States 0, 2, 3, 7, 8 and 13 get no pause menu and carry on unchanged after resume.
        if (state != 7 && state != 8 && state != 2 && state != 3 && state != 0 && state != 13) {
            // The language list and the sound prompt are left as they are.
            if (state == 1) {
                if (currentMenu == 0) {
                    return;
                }
                if (currentMenu == 1) {
                    return;
                }
            }
            // Stops the next setMusic from changing music, so the pause menu leaves the current
            // track alone. handleTick later restores the flag.
            canSetMusic = false;
            // changeState(1, false) only sets nextState, so the checks below still see the state
            // that was paused.
            changeState(1, false);
            // menuMode records which gameplay state the pause menu resumes (command 107) or
            // restarts (command 108). Level screen pauses use menu 4, and the play states use menu
            // 19.
            if (state == 4) {
                menuMode = 4;
                setPendingMenu(4, true);
                LevelScreen.inTransition = true;
                LevelScreen.savedState = LevelScreen.gameState;
                return;
            } else if (state == 5) {
                menuMode = 5;
                setPendingMenu(19, true);
                // LevelScreen.level advances on a pause in state 5 only while
                // PlayScreen.pauseCounted is still false, which this step then sets.
                if (!PlayScreen.pauseCounted) {
                    PlayScreen.pauseCounted = true;
                    LevelScreen.level++;
                    return;
                }
                return;
            } else if (state == 11) {
                menuMode = 11;
                setPendingMenu(19, true);
                return;
            } else if (state == 12) {
                menuMode = 12;
                setPendingMenu(19, true);
                return;
            } else if (state == 1) {
                setPendingMenu(currentMenu, true);
                return;
            } else {
                setPendingMenu(2, true);
                return;
            }
        }
    }

    public final String[][] getOptions() {
        return new String[][]{{Engine.getString(6)}};
    }

    public final String formatValue(int value) {
        return "" + value;
    }

    /**
     * Music changes only when the track differs from the current one. -1 stops the music, and
     * any other value is played looped (-1 count). A blocked call still re-enables later calls.
     */
    public static final void setMusic(int track) {
        if (canSetMusic && track != currentMusic) {
            if (track == -1) {
                Engine.stopMusic();
            } else {
                Engine.playSound(track, -1);
            }
            currentMusic = track;
        }
        canSetMusic = true;
    }

    /**
     * Chooses the track from state and currentMenu. Menus 4, 19 and 6 get silence, the language
     * list and sound prompt leave the music unchanged, and other menus get one track. The level
     * screen gets its own track unless its gameState is 10, and all three play states share a
     * third track. Other states leave the music alone.
     */
    public static void updateMusic() {
        if (state == 1) {
            if (currentMenu == 6 || currentMenu == 4 || currentMenu == 19) {
                setMusic(-1);
                return;
            } else if (currentMenu == 1 || currentMenu == 0) {
                return;
            } else {
                setMusic(65537);
                return;
            }
        } else if (state == 4) {
            if (LevelScreen.gameState == 10) {
                setMusic(-1);
                return;
            } else {
                setMusic(65538);
                return;
            }
        } else if (state == 5 || state == 11 || state == 12) {
            setMusic(65539);
            return;
        } else {
            return;
        }
    }

    /**
     * Handles one host tick. Menus, the score board and extras receive the full accumulated delta,
     * while level and play updates receive stepTime, capped at 125; after a 400-unit stall,
     * gameplay advances by only 125. Each processed tick applies a pending state, counts down
     * transitionFrames, shows any pending menu, then updates either the dialog or the current
     * state.
     */
    public final void handleTick(int deltatime) {
        if (inputLocked) {
            return;
        }
        tickAccumulator += deltatime;
        // Short ticks add up: deltas of 20 and 20 are processed together as 40 on the second call.
        if (tickAccumulator < 30) {
            return;
        }
        deltatime = tickAccumulator;
        int stepTime = Math.min(tickAccumulator, 125);
        tickAccumulator = 0;
        // updateState may run setMusic. Saving and restoring canSetMusic keeps the pause-time
        // block in place until applyPendingMenu calls updateMusic.
        boolean savedCanSetMusic = canSetMusic;
        // A false result means a loader aborted because input was locked. nextState stays set, so
        // loading starts again on a later tick.
        if (!updateState()) {
            return;
        }
        canSetMusic = savedCanSetMusic;
        // handleKey only tests transitionFrames > 0, so a count below zero acts like zero.
        transitionFrames--;
        applyPendingMenu();
        // Running the pair again lets a nextState or pendingMenu set in the meantime take effect
        // in this same tick. When neither is set, both calls return at once.
        if (!updateState()) {
            return;
        }
        applyPendingMenu();
        // While the dialog is open, only it updates. The level screen bonus animation still
        // advances until bonusElapsed reaches 2000, and endless play (state 11) keeps running if
        // showMessage asked for it; everything else is frozen.
        if (overlayActive) {
            menus[10].update(deltatime);
            if (state == 4) {
                if (LevelScreen.bonusElapsed < 2000) {
                    LevelScreen.bonusElapsed += stepTime;
                    LevelScreen.spriteBonus.animate(stepTime);
                    return;
                }
                return;
            } else if (state == 11 && keepAlive) {
                PlayScreen.update(stepTime);
                return;
            } else {
                return;
            }
        }
        switch (state) {
            // PlayScreen.update results: 1 opens pause menu 19, 4 reloads the same mode from
            // scratch, and 3 ends the run. State 5 handles only 1 and 2, where 2 finishes the
            // stage.
            case 12:
                int e12 = PlayScreen.update(stepTime);
                switch (e12) {
                    case 1:
                        menuMode = 12;
                        changeState(1, false);
                        setPendingMenu(19, true);
                        break;
                    case 4:
                        changeState(12, true);
                        break;
                    // A finished campaign run returns to menu 11.
                    case 3:
                        changeState(1, false);
                        setPendingMenu(11, true);
                        break;
                }
                return;
            case 11:
                int e11 = PlayScreen.update(stepTime);
                switch (e11) {
                    case 1:
                        menuMode = 11;
                        changeState(1, false);
                        setPendingMenu(19, true);
                        break;
                    case 4:
                        changeState(11, true);
                        break;
                    // A finished endless run returns to the main menu and submits its score unless
                    // in demo mode. The score board is created first if it is still null.
                    case 3:
                        changeState(1, needsRebuild);
                        setPendingMenu(2, true);
                        if (!PlayScreen.demoMode) {
                            if (scoreBoard == null) {
                                scoreBoard = Engine.createScoreBoard();
                            }
                            int score = PlayScreen.getScore();
                            scoreBoard.submit(0, new int[]{score}, null);
                            if (Engine.getFeature(3) != null) {
                                showProgress(score);
                                break;
                            }
                        }
                        break;
                }
                return;
            case 5:
                int e5 = PlayScreen.update(stepTime);
                switch (e5) {
                    case 1:
                        menuMode = 5;
                        changeState(1, false);
                        setPendingMenu(19, true);
                        break;
                    case 2:
                        // The level screen takes over the play screen's buffer before it is
                        // reloaded through state 0.
                        LevelScreen.setBuffer(PlayScreen.getBuffer());
                        changeState(4, true);
                        if (!PlayScreen.demoMode && Engine.getFeature(3) != null) {
                            showProgress(2500);
                            break;
                        }
                        break;
                }
                return;
            case 6:
                return;
            case 7:
                // Result 1 returns to the main menu without calling reset on it, so its selection
                // is kept.
                int listResult = scoreBoard.update(deltatime);
                if (listResult == 1) {
                    changeState(1, false);
                    setPendingMenu(2, false);
                    return;
                }
                return;
            case 8:
                // Results 1 and 2 return to the main menu, and 3 asks the host to quit.
                int extraResult = ExtraScreen.update(deltatime);
                switch (extraResult) {
                    case 1:
                    case 2:
                        changeState(1, false);
                        setPendingMenu(2, false);
                        return;
                    case 3:
                        BaseScreen.getInstance().quitRequested = true;
                        return;
                    default:
                        return;
                }
            case 9:
                return;
            case 10:
                return;
            case 1:
                handleMenuSelect(deltatime);
                return;
            case 13: {
                // After a language reload, a choice from the first-run list (command 100)
                // continues to the sound prompt, while a choice from the options list goes back to
                // options (menu 6).
                if (selectedItem == 100) {
                    changeState(1, false);
                    setPendingMenu(1, true);
                    return;
                }
                changeState(1, false);
                setPendingMenu(6, true);
                return;
            }
            case 2:
                updateLoading(stepTime);
                return;
            case 3:
                updateSplash(stepTime);
                return;
            case 4:
                // Level results: 1 pauses into menu 4, 3 reloads the level screen, and 2 hands the
                // chosen and selected entries to PlayScreen and starts play state 5 with a load. 4
                // and any other value do nothing.
                int levelResult = LevelScreen.update(stepTime);
                switch (levelResult) {
                    case 1:
                        menuMode = 4;
                        changeState(1, false);
                        setPendingMenu(4, true);
                        break;
                    case 4:
                    default:
                        break;
                    case 3:
                        changeState(4, true);
                        break;
                    case 2:
                        PlayScreen.setChosen(LevelScreen.getChosen());
                        PlayScreen.setSelected(LevelScreen.getSelected());
                        changeState(5, true);
                        break;
                }
                return;
        }
    }

    /**
     * Only records nextState; updateState applies it on the next processed tick. With gotoState,
     * state drops to 0 at once: the progress bar paints, keys are ignored, and the state == 0
     * branches in updateState run the full loaders. Music stops, and PlayScreen first prepares
     * campaign (12) or endless (11) play. Keys are cleared in either case.
     */
    public static final void changeState(int newState, boolean gotoState) {
        // Entering the level screen with no open dialog clears its message flags. With a dialog
        // open, the flags are left for the dialog.
        if (newState == 4 && !overlayActive) {
            LevelScreen.messageShown = false;
            LevelScreen.pendingMessage = false;
        }
        if (gotoState) {
            state = 0;
            counters[0] = 0;
            setMusic(-1);
            if (newState == 12) {
                PlayScreen.prepareCampaign();
            } else if (newState == 11) {
                PlayScreen.prepareEndless();
            }
        }
        Engine.clearKeys();
        nextState = newState;
    }

    /**
     * -1 means no pending menu, and force calls reset on the target menu. The null checks allow
     * this call before buildMainMenus has created the array, as happens at first start.
     */
    public static final void setPendingMenu(int menuIndex, boolean force) {
        pendingMenu = menuIndex;
        if (pendingMenu != -1 && force && menus != null && menus[pendingMenu] != null) {
            menus[pendingMenu].reset();
        }
    }

    /**
     * Makes the pending menu current, shows and activates it, and restarts MenuScreen.openTime. It
     * also blocks keys through transitionFrames and picks the music for the new menu.
     */
    private static final void applyPendingMenu() {
        if (pendingMenu != -1) {
            transitionFrames = 2;
            currentMenu = pendingMenu;
            menus[currentMenu].show();
            menus[currentMenu].activate();
            MenuScreen.openTime = 0;
            pendingMenu = -1;
            updateMusic();
        }
    }

    /**
     * Performs the switch recorded in nextState. When state is 0, set by changeState with
     * gotoState, the target's loader runs first; false means it aborted because input was locked,
     * and nextState is left for a retry. On success it restores a paused dialog for gameplay
     * targets, commits state, picks music unless a pause menu is pending, and clears nextState.
     */
    private static final boolean updateState() {
        switch (nextState) {
            case -1:
                return true;
            case 2:
                // The loading screen resets the progress counter and the timer read by
                // updateLoading.
                if (state == 0) {
                    if (!loadResources()) {
                        return false;
                    }
                }
                counters[0] = 0;
                timer = 0;
                BaseScreen.getInstance().resetTiming();
                break;
            case 3:
                counters[0] = 0;
                timer = 0;
                BaseScreen.getInstance().resetTiming();
                Engine.clearKeys();
                break;
            case 1:
                // Only a switch made through state 0 builds or loads anything; a menu entered from
                // another state reuses what already exists.
                if (state == 0) {
                    // needsRebuild releases play assets and rebuilds only the menus, with progress
                    // steps. Otherwise the full loadResources runs.
                    if (!needsRebuild) {
                        if (!loadResources()) {
                            return false;
                        }
                    } else {
                        PlayScreen.releaseAssets();
                        if (!buildMenus(true)) {
                            return false;
                        }
                        refreshMenus();
                        needsRebuild = false;
                    }
                    BaseScreen.getInstance().resetTiming();
                }
                break;
            case 8:
                setMusic(-1);
                break;
            case 4:
                if (state == 0) {
                    if (!LevelScreen.loadAssets()) {
                        return false;
                    }
                    LevelScreen.enterLevel(false);
                }
                // Resuming from the pause menu (returnPending) re-enters the level without
                // reloading its assets.
                if (returnPending) {
                    LevelScreen.enterLevel(false);
                }
                LevelScreen.finishTurn();
                LevelScreen.clearFlags();
                BaseScreen.getInstance().resetTiming();
                break;
            case 5:
                if (state == 0) {
                    if (!PlayScreen.loadMode(0)) {
                        return false;
                    }
                    PlayScreen.startMode(0, false);
                }
                // The run state is kept only when returning to the same mode. Modes 5, 6 and 7 are
                // the activeMode values for states 5, 11 and 12.
                if (!returnPending || PlayScreen.activeMode != 5) {
                    PlayScreen.resetRun();
                }
                PlayScreen.resetView();
                PlayScreen.clearFlags();
                BaseScreen.getInstance().resetTiming();
                break;
            case 7:
                setMusic(-1);
                scoreBoard.open(0);
                break;
            case 11:
                if (state == 0) {
                    if (!PlayScreen.loadMode(2)) {
                        return false;
                    }
                    PlayScreen.startMode(2, false);
                }
                if (!returnPending || PlayScreen.activeMode != 6) {
                    PlayScreen.resetRun();
                }
                PlayScreen.resetView();
                PlayScreen.clearFlags();
                BaseScreen.getInstance().resetTiming();
                break;
            case 12:
                if (state == 0) {
                    if (!PlayScreen.loadMode(3)) {
                        return false;
                    }
                    PlayScreen.startMode(3, false);
                }
                if (!returnPending || PlayScreen.activeMode != 7) {
                    PlayScreen.resetRun();
                }
                PlayScreen.resetView();
                PlayScreen.clearFlags();
                BaseScreen.getInstance().resetTiming();
                break;
            case 13: {
                if (state == 0) {
                    if (!loadAfterRestore()) {
                        return false;
                    }
                    BaseScreen.getInstance().resetTiming();
                    break;
                }
                break;
            }
        }
        // A dialog that was open at the pause reopens when a gameplay state is resumed, with its
        // key mode and the level message flags set again. Any other entry into these states drops
        // the suspended dialog.
        if (nextState == 4 || nextState == 5 || nextState == 11 || nextState == 12) {
            if (returnPending && overlaySuspended) {
                overlayActive = true;
                Engine.clearKeys();
                Engine.setKeyMode(1, 0);
                LevelScreen.messageShown = true;
                LevelScreen.pendingMessage = true;
            }
            returnPending = false;
            overlaySuspended = false;
        }
        state = nextState;
        // Pause menus 4 and 19 skip this step; applyPendingMenu picks their music once they are
        // shown.
        if (pendingMenu != 4 && pendingMenu != 19) {
            updateMusic();
        }
        nextState = -1;
        return true;
    }

    /**
     * Sets the progress percentage and forces a repaint, so the bar moves in the middle of a load.
     * It returns true when input is locked, which tells the loader to abort. Loaders start again
     * from their first step, so any work done before the abort runs again on retry.
     */
    public static final boolean loadStep(int step) {
        counters[0] = step;
        Engine.serviceRepaints();
        if (inputLocked) {
            return true;
        }
        return false;
    }

    /**
     * Acts on the result of the current menu's update: action[0] 1 carries a command id from the
     * chosen row, and action[0] 0 carries a soft-key item id. A null result does nothing. First, a
     * flagged cursor move on the language list sets label 0 from entry [1] of the highlighted
     * language.
     */
    private static final void handleMenuSelect(int deltaTime) {
        if (currentMenu == 0 && selectionChanged) {
            lastSelection = menus[currentMenu].selectedIndex;
            Engine.setLabel(0, languages[lastSelection][1]);
            selectionChanged = false;
        }
        int[] action;
        if ((action = menus[currentMenu].update(deltaTime)) == null) {
            return;
        }
        if (action[0] == 1) {
            int id = action[1];
            // Commands 1 to 27 open the menu with that index in the 28-entry array.
            if (id > 0 && id < 28) {
                setPendingMenu(id, true);
            }
            if (id == 103) {
                changeState(7, false);
            }
            if (id == 104) {
                changeState(8, false);
            }
            // Resume goes back to the paused state without loading. returnPending makes
            // updateState keep the run and bring back any suspended dialog.
            if (id == 107) {
                if (menuMode == 4) {
                    changeState(4, false);
                } else if (menuMode == 11) {
                    changeState(11, false);
                } else if (menuMode == 12) {
                    changeState(12, false);
                } else {
                    changeState(5, false);
                }
                returnPending = true;
            }
            // Restart reloads the mode from menuMode; any mode other than 11 or 12 restarts state
            // 5.
            if (id == 108) {
                // Restart: endless resets the stage to -1. Campaign decrements stageIndex, so
                // prepareCampaign replays the same stage.
                if (menuMode == 11) {
                    PlayScreen.stageIndex = -1;
                    changeState(11, true);
                } else if (menuMode == 12) {
                    PlayScreen.stageIndex--;
                    changeState(12, true);
                } else {
                    changeState(5, true);
                }
            }
            if (id == 109) {
                changeState(2, false);
            }
            // The volume option has moved: music stops, the row-4 value is applied, the other
            // volume menus are synced, and sound 65540 is played once at the new level.
            if (id == 106) {
                Engine.stopMusic();
                Engine.setVolume(menus[currentMenu].getValue(4));
                counters[2] = 1;
                refreshMenus();
                Engine.playSound(65540, 1);
            }
            // Language commands (100 from the first-run list, 101 from options) reload strings and
            // menus through state 13, but only when more than one language exists.
            if (Engine.getLanguages().length > 1 && (id == 100 || id == 101)) {
                selectedItem = id;
                changeState(13, true);
            }
            // Command 102 drops cachedResource and reloads the level screen.
            if (id == 102) {
                releaseResources();
            }
            // A new campaign (112) or a new endless run (111) both start from selection 0 with
            // stageIndex -1 and a full load.
            if (id == 112) {
                PlayScreen.setSelected(0);
                PlayScreen.stageIndex = -1;
                changeState(12, true);
            }
            if (id == 111) {
                PlayScreen.setSelected(0);
                PlayScreen.stageIndex = -1;
                changeState(11, true);
            }
        }
        // Item 5 is back. Menus 4, 19 and 6 carry the volume option, so settings are saved before
        // returning to menuTargets[currentMenu].
        if (action[0] == 0) {
            int itemId = action[1];
            if (itemId == 5) {
                if (currentMenu == 4 || currentMenu == 19 || currentMenu == 6) {
                    saveGame();
                }
                setPendingMenu(menuTargets[currentMenu], false);
            }
            // Item 13 leaves a pause menu. Menu 4 saves the level screen state first, endless play
            // asks for confirmation in menu 27, and the rest return to the main menu.
            if (itemId == 13) {
                if (currentMenu == 4) {
                    LevelScreen.saveState();
                }
                if (currentMenu == 19 && menuMode == 11) {
                    setPendingMenu(27, true);
                } else {
                    changeState(1, false);
                    setPendingMenu(2, true);
                }
            }
            switch (currentMenu) {
                // Sound prompt: item 2 turns sound on, setting volume 3 only when it was 0, and
                // any other item mutes. The loading screen then starts and settings are saved.
                case 1: {
                    if (itemId == 2) {
                        if (Engine.getVolume() == 0) {
                            Engine.setVolume(3);
                        }
                    } else {
                        Engine.setVolume(0);
                    }
                    refreshMenus();
                    changeState(2, false);
                    saveGame();
                    return;
                }
                case 2: {
                    if (itemId == 6) {
                        setPendingMenu(3, true);
                        return;
                    }
                    return;
                }
                // Exit confirmation: item 2 quits, and anything else returns to the main menu.
                case 3: {
                    if (itemId == 2) {
                        BaseScreen.getInstance().quitRequested = true;
                        return;
                    }
                    setPendingMenu(2, true);
                    return;
                }
                case 6: {
                    return;
                }
                case 4: {
                    return;
                }
                case 19: {
                    return;
                }
                // Items 2 and 7 set hasSaveData, save, and add a main-menu row at slot 0 that
                // leads to menu 11, matching what buildMenus adds when save data exists. Item 2
                // also starts the campaign at once, and item 7 opens menu 11.
                case 26: {
                    if (itemId == 2 || itemId == 7) {
                        hasSaveData = true;
                        saveGame();
                        Sprite icon = new Sprite(Sprite.loadFrames(new int[]{131117, 131117, 131117}), false);
                        menus[2].addItem(0, 0, Engine.getString(3), icon, 11);
                        menus[2].setSize(Engine.getWidth(), Engine.getHeight());
                        if (itemId == 2) {
                            PlayScreen.setSelected(0);
                            PlayScreen.stageIndex = -1;
                            changeState(12, true);
                            return;
                        }
                        setPendingMenu(11, true);
                        return;
                    }
                    return;
                }
                case 12: {
                    // Item 2 calls resetGame before going to menu 11; item 7 goes there without
                    // it.
                    if (itemId == 2) {
                        setPendingMenu(11, true);
                        resetGame();
                        return;
                    } else if (itemId == 7) {
                        setPendingMenu(11, true);
                        return;
                    } else {
                        return;
                    }
                }
                case 27: {
                    // Item 2 abandons the endless run and goes to the main menu; any other item
                    // returns to pause menu 19.
                    if (itemId == 2) {
                        PlayScreen.abandonRun();
                        setPendingMenu(2, true);
                        return;
                    } else {
                        setPendingMenu(19, true);
                        return;
                    }
                }
                case 24: {
                    if (itemId == 6) {
                        BaseScreen.getInstance().quitRequested = true;
                        return;
                    }
                    return;
                }
                case 25: {
                    if (itemId == 1) {
                        setPendingMenu(11, true);
                        return;
                    }
                    return;
                }
                case 21: {
                    return;
                }
                case 22: {
                    return;
                }
                case 5: {
                    return;
                }
                case 11: {
                    return;
                }
                case 10: {
                    return;
                }
                case 9: {
                    return;
                }
                case 7: {
                    return;
                }
                case 13:
                case 14:
                case 15: {
                    return;
                }
                case 16: {
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * The first call lifts counters[0] to 50, with stepDone marking that this was done. The screen
     * then waits until timer reaches 3000, either by ticks or through a key in handleKey, and
     * moves on to the splash.
     */
    private static final void updateLoading(int deltaTime) {
        timer += deltaTime;
        if (counters[0] < 50) {
            if (!stepDone) {
                stepDone = true;
                counters[0] = 50;
                return;
            }
            return;
        } else if (counters[0] >= 50 && timer >= 3000) {
            changeState(3, false);
        }
    }

    /**
     * The first call drops the loading image, saves settings, sets counters[0] to 50 and clears
     * keys. After that the splash ends once timer reaches 3000, or on the next tick if images[1]
     * is null, and the main menu opens.
     */
    private static final void updateSplash(int deltaTime) {
        timer += deltaTime;
        if (counters[0] < 50) {
            if (!introShown) {
                introShown = true;
                images[0] = null;
                saveGame();
                counters[0] = 50;
                Engine.clearKeys();
                return;
            }
            return;
        } else if (counters[0] >= 50 && (timer >= 3000 || images[1] == null)) {
            images[1] = null;
            changeState(1, false);
            setPendingMenu(2, true);
        }
    }

    /**
     * Copies the engine volume into row 4 of each menu that carries the volume option, so the
     * three stay in step.
     */
    private static final void refreshMenus() {
        menus[6].setValue(4, Engine.getVolume());
        menus[4].setValue(4, Engine.getVolume());
        menus[19].setValue(4, Engine.getVolume());
    }

    // Record "s": volume, language (only with several languages), save flag.
    public static final void saveGame() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(Engine.getVolume());
            // The language int is written only when there are several languages, and loadGame
            // reads it under the same test, so both sides must see the same language count.
            if (Engine.getLanguages().length > 1) {
                dos.writeInt(Engine.getLanguage());
            }
            dos.writeInt(hasSaveData ? 1 : 0);
        } catch (Exception ignored) {
        }
        Engine.saveRecord("s", bos.toByteArray());
    }

    /**
     * Volume is set to 3 before reading, so a missing record leaves volume 3 and no language
     * marked as chosen. A read failure keeps whatever fields were read before it.
     */
    private static final void loadGame() {
        byte[] savedState = Engine.loadRecord("s");
        Engine.setVolume(3);
        if (savedState == null) {
            return;
        }
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(savedState);
            DataInputStream dis = new DataInputStream(bis);
            Engine.setVolume(dis.readInt());
            if (Engine.getLanguages().length > 1) {
                Engine.setLanguage(dis.readInt());
                // A stored language counts as already chosen, so handleLifecycle skips the
                // language list.
                counters[1] = 1;
            }
            hasSaveData = dis.readInt() == 1;
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the current state's screen, with states 0 and 13 showing the progress bar, then draws
     * the menus[10] dialog on top while it is open.
     */
    public final void paintScreen(Graphics gc) {
        switch (state) {
            case 7:
                scoreBoard.paint(gc);
                break;
            case 8:
                ExtraScreen.paint(gc);
                break;
            case 5:
            case 11:
            case 12:
                PlayScreen.paint(gc);
                break;
            case 4:
                LevelScreen.paint(gc);
                break;
            case 3:
                paintSplash(gc);
                break;
            case 2:
                paintLoading(gc);
                break;
            case 0:
            case 13:
                paintProgressBar(gc);
                break;
            case 1:
                menus[currentMenu].paint(gc, 0, 0);
                break;
        }
        if (overlayActive) {
            menus[10].paint(gc, 0, 0);
        }
    }

    // Scanline triangle fill with 16.16 fixed-point edges, clipped to rows [clipTop, clipBottom) and
    // columns [0, clipRight].
    public static final void fillTriangle(Graphics gc, int x1, int y1, int x2, int y2, int x3, int y3, int clipBottom, int clipRight, int clipTop) {
        // Three compare-and-swap steps order the vertices so that y1 <= y2 <= y3, each swap
        // carrying its x value along.
        int tmp = y1;
        if (y1 > y3) {
            y1 = y3;
            y3 = tmp;
            int tmpX = x1;
            x1 = x3;
            x3 = tmpX;
        }
        if (y1 > y2) {
            int tmp2 = y2;
            y2 = y1;
            y1 = tmp2;
            int tmpX2 = x2;
            x2 = x1;
            x1 = tmpX2;
        }
        // After the first two swaps y1 is the top row, so a triangle that starts at or below
        // clipBottom draws nothing.
        if (y1 >= clipBottom) {
            return;
        }
        if (y2 > y3) {
            int tmp3 = y2;
            y2 = y3;
            y3 = tmp3;
            int tmpX3 = x2;
            x2 = x3;
            x3 = tmpX3;
        }
        // The long edge runs from vertex 1 to vertex 3 across both halves. The upper half pairs it
        // with edge 1-2, and the lower half pairs it with edge 2-3.
        int upperDx = x2 - x1;
        int upperDy = y2 - y1;
        int lowerDx = x3 - x2;
        int lowerDy = y3 - y2;
        int longDx = x3 - x1;
        int longDy = y3 - y1;
        int upperSlope = 0;
        int lowerSlope = 0;
        int longSlope = 0;
        if (upperDy != 0) {
            // 16.16 slope: x-step per row, shifted left 16 bits. Example: upperDx 3 and upperDy 2
            // give 98304, i.e. 1.5 px per row. A large upperDx can overflow the shift past about
            // ±32767.
            upperSlope = (upperDx << 16) / upperDy;
        }
        if (lowerDy != 0) {
            lowerSlope = (lowerDx << 16) / lowerDy;
        }
        if (longDy != 0) {
            longSlope = (longDx << 16) / longDy;
        }
        if (y2 > clipBottom) {
            y2 = clipBottom;
        }
        int longX = x1 << 16;
        int upperX = longX;
        // The lower half starts its short edge at x2, not at the running longX.
        int lowerX = x2 << 16;
        int y;
        // Example: (0,0), (4,4), (0,8) gives upperSlope 65536, lowerSlope -65536 and longSlope 0.
        // Rows 0 to 3 fill widths 0, 1, 2, 3, and rows 4 to 7 fill widths 4, 3, 2, 1.
        for (y = y1; y < y2; y++) {
            // Rows above clipTop are not drawn, but the edge accumulators still advance so later
            // rows stay correct.
            if (y >= clipTop) {
                int xa = longX >> 16;
                int xb = upperX >> 16;
                int left;
                int right;
                if (xb > xa) {
                    left = xa;
                    right = xb;
                } else {
                    left = xb;
                    right = xa;
                }
                // Spans entirely left of 0 or right of clipRight are skipped. The remaining spans
                // are clamped to the range [0, clipRight].
                if (right > 0 && left < clipRight) {
                    if (left < 0) {
                        left = 0;
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    // A width of right - left leaves the pixel at column right unfilled.
                    gc.fillRect(left, y, right - left, 1);
                }
            }
            longX += longSlope;
            upperX += upperSlope;
        }
        // Reaching clipBottom in the upper half means no row of the lower half can be visible.
        if (y == clipBottom) {
            return;
        }
        if (y3 > clipBottom) {
            y3 = clipBottom;
        }
        while (y < y3) {
            if (y >= clipTop) {
                int xa = longX >> 16;
                int xb = lowerX >> 16;
                int left;
                int right;
                if (xb > xa) {
                    left = xa;
                    right = xb;
                } else {
                    left = xb;
                    right = xa;
                }
                if (right > 0 && left < clipRight) {
                    if (left < 0) {
                        left = 0;
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    gc.fillRect(left, y, right - left, 1);
                }
            }
            longX += longSlope;
            lowerX += lowerSlope;
            y++;
        }
    }

    /**
     * Paints a white screen with images[0] centred; anchor 3 is HCENTER | VCENTER.
     */
    private static final void paintLoading(Graphics g) {
        int scrw = Engine.getWidth();
        int scrh = Engine.getHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, scrw, scrh);
        g.drawImage(images[0], scrw >> 1, scrh >> 1, 3);
    }

    /**
     * Paints nothing at all while images[1] is null.
     */
    private static final void paintSplash(Graphics g) {
        if (images[1] != null) {
            int scrw = Engine.getWidth();
            int scrh = Engine.getHeight();
            g.setColor(16777215);
            g.fillRect(0, 0, scrw, scrh);
            g.drawImage(images[1], scrw >> 1, scrh >> 1, 3);
        }
    }

    /**
     * Draws a centred bar half the screen wide and scrh / 32 tall, at least 6, with a black
     * outline, a white inside, and a black fill in proportion to counters[0] out of 100. On a
     * 240x320 screen it is 120x10 at (60,155), and 50 fills (116 * 50) / 100 = 58 pixels.
     */
    public static final void paintProgressBar(Graphics g) {
        int scrw = Engine.getWidth();
        int scrh = Engine.getHeight();
        int bw = scrw >> 1;
        int bh = Math.max(scrh >> 5, 6);
        int bx = (scrw - bw) >> 1;
        int by = (scrh - bh) >> 1;
        g.setColor(16777215);
        g.fillRect(0, 0, scrw, scrh);
        g.setColor(0);
        g.fillRect(bx, by, bw, bh);
        g.setColor(16777215);
        g.fillRect(bx + 1, by + 1, bw - 2, bh - 2);
        g.setColor(0);
        g.fillRect(bx + 2, by + 2, (bw - 4) * counters[0] / 100, bh - 4);
    }

    /**
     * Reveals text one line per 2500 time units with a left-to-right wipe made by widening the
     * clip, drawing each line as a black shadow under white text. Once more than four lines have
     * started, older lines are dropped from the top, so at most four are drawn. Returns totalTime,
     * or the end of the current line's period when its wipe already covers the text, so the caller
     * can jump ahead. The clip is left set on return.
     */
    public static final int drawScrollingText(Graphics g, String[] text, int totalTime) {
        g.setFont(MenuScreen.font);
        g.setColor(16777215);
        int lineH = MenuScreen.font.getHeight() + 1;
        textOverflow = false;
        int shownTime = totalTime;
        // textOverflow becomes true once totalTime passes the last line's end by a further 2500.
        // shownTime stays capped at the last line's end.
        if (totalTime > text.length * 2500) {
            shownTime = text.length * 2500;
            if (totalTime > text.length * 2500 + 2500) {
                textOverflow = true;
            }
        }
        int y = 24;
        int startLine = shownTime / 2500;
        int skipLines = startLine > 3 ? startLine - 3 : 0;
        for (int i = skipLines; i < text.length; i++) {
            if (shownTime > i * 2500) {
                int lineWidth = (Engine.getWidth() * (shownTime - i * 2500)) / 2500;
                g.setClip(0, y, lineWidth, lineH);
                g.setColor(0);
                g.drawString(text[i], 6, y, 20);
                g.setColor(16777215);
                g.drawString(text[i], 7, y + 1, 20);
                if (shownTime < (i + 1) * 2500 && lineWidth >= MenuScreen.font.stringWidth(text[i])) {
                    return (i + 1) * 2500;
                }
            }
            y += lineH;
        }
        return totalTime;
    }

    /**
     * Registers item ids 0 to 14 and 100 to 104, each with a string id, an optional image (only 9
     * and 10 have one) and a trailing int. These ids are used by setSoftKey and addItem in the
     * menus built here.
     */
    private static final void initMenuItems() {
        Engine.registerItem(0, 261, null, 0);
        Engine.registerItem(1, 260, null, 0);
        Engine.registerItem(2, 262, null, 0);
        Engine.registerItem(3, 263, null, 1);
        Engine.registerItem(4, 264, null, 1);
        Engine.registerItem(5, 265, null, 2);
        Engine.registerItem(6, 266, null, 3);
        Engine.registerItem(7, 267, null, 2);
        Engine.registerItem(8, 268, null, 4);
        Engine.registerItem(9, 269, Engine.loadImage(65542), 2);
        Engine.registerItem(10, 270, Engine.loadImage(65546), 2);
        Engine.registerItem(14, 319, null, 0);
        Engine.registerItem(100, 75, null, 0);
        Engine.registerItem(101, 76, null, 0);
        Engine.registerItem(102, 74, null, 0);
        Engine.registerItem(103, 77, null, 0);
        Engine.registerItem(104, 121, null, 0);
        Engine.registerItem(11, 271, null, 2);
        Engine.registerItem(12, 273, null, 0);
        Engine.registerItem(13, 248, null, 2);
    }

    /**
     * Builds the main menu (2) with its sub-menus, confirmations, help pages, options and pause
     * menus, and records in menuTargets where item 5 (back) leads from each. With isRebuild it
     * reports progress from 10 to 100 through loadStep and returns false if a pause locks input.
     * Without it, no progress is reported and the result is always true.
     */
    private static final boolean buildMenus(boolean isRebuild) {
        if (isRebuild && loadStep(10)) {
            return false;
        }
        // The score board and the menus array are kept from earlier calls; only missing ones are
        // created.
        if (scoreBoard == null) {
            scoreBoard = Engine.createScoreBoard();
        }
        if (menus == null) {
            menus = new MenuScreen[28];
        }
        resourceA = new Sprite(Sprite.loadFrame(131119), true);
        resourceB = new Sprite(Sprite.loadFrame(131138), true);
        resourceC = new Sprite(Sprite.loadFrame(131110), true);
        MenuScreen.initShared();
        if (isRebuild && loadStep(15)) {
            return false;
        }
        menus[2] = new MenuScreen();
        menus[2].setup(0, 8, 0);
        menus[2].setTitleIcon(null, new Sprite(Sprite.loadFrame(262222), false), 1);
        menus[2].setSoftKey(0, 0);
        menus[2].setSoftKey(6, 1);
        menus[2].showFrame = true;
        Sprite icon = new Sprite(Sprite.loadFrames(new int[]{131117, 131117, 131117}), false);
        // The first main-menu row leads to menu 11 when save data exists, and otherwise to menu
        // 26, whose items set hasSaveData.
        menus[2].addItem(0, 0, Engine.getString(3), icon, hasSaveData ? 11 : 26);
        icon = new Sprite(Sprite.loadFrames(new int[]{131120, 131120, 131120}), false);
        // Feature 3 only changes the label of the score-board row (command 103); feature 5 adds
        // the extras row (command 104).
        if (Engine.getFeature(3) != null) {
            menus[2].addItem(2, 0, Engine.getString(284), icon, 103);
        } else {
            menus[2].addItem(2, 0, Engine.getString(6), icon, 103);
        }
        icon = new Sprite(Sprite.loadFrames(new int[]{131124, 131124, 131124}), false);
        menus[2].addItem(3, 0, Engine.getString(7), icon, 6);
        icon = new Sprite(Sprite.loadFrames(new int[]{131132, 131132, 131132}), false);
        menus[2].addItem(4, 0, Engine.getString(11), icon, 9);
        if (Engine.getFeature(5) != null) {
            icon = new Sprite(Sprite.loadFrames(new int[]{131136, 131136, 131136}), false);
            menus[2].addItem(5, 0, Engine.getString(276), icon, 104);
        }
        icon = new Sprite(Sprite.loadFrames(new int[]{131106, 131106, 131106}), false);
        menus[2].addItem(7, 0, Engine.getString(12), icon, 16);
        menus[2].showFrame = true;
        menus[2].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(20)) {
            return false;
        }
        menus[3] = new MenuScreen();
        menus[3].setup(1, 1, 0);
        menus[3].setSoftKey(2, 0);
        menus[3].setSoftKey(7, 1);
        menus[3].addText(0, 1, Engine.getString(10), -1);
        menus[3].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(25)) {
            return false;
        }
        menus[12] = new MenuScreen();
        menus[12].setup(1, 1, 0);
        menus[12].addText(0, 1, Engine.getString(58), -1);
        menus[12].setSoftKey(2, 0);
        menus[12].setSoftKey(7, 1);
        menuTargets[12] = 11;
        menus[12].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(30)) {
            return false;
        }
        menus[26] = new MenuScreen();
        menus[26].setup(1, 1, 0);
        menus[26].addText(0, 1, Engine.getString(62), -1);
        menus[26].setSoftKey(2, 0);
        menus[26].setSoftKey(7, 1);
        menuTargets[26] = 2;
        menus[26].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(35)) {
            return false;
        }
        menus[27] = new MenuScreen();
        menus[27].setup(1, 1, 0);
        menus[27].addText(0, 1, Engine.getString(259), -1);
        menus[27].setSoftKey(2, 0);
        menus[27].setSoftKey(7, 1);
        menuTargets[27] = 19;
        menus[27].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(40)) {
            return false;
        }
        menus[16] = new MenuScreen();
        menus[16].setup(1, 3, 0);
        menus[16].setTitle(Engine.getString(12), null, 1);
        menus[16].addText(0, 1, Engine.getString(66), -1);
        Sprite aboutIcon = new Sprite(Sprite.loadFrame(262224), false);
        menus[16].addItem(1, 1, null, aboutIcon, -1);
        menus[16].addText(2, 1, Engine.getString(67), -1);
        menus[16].setSoftKey(5, 0);
        menus[16].showFrame = true;
        menuTargets[16] = 2;
        menus[16].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(45)) {
            return false;
        }
        menus[9] = new MenuScreen();
        menuTargets[9] = 2;
        menus[9].setup(0, 3, 0);
        Sprite helpIcon = new Sprite(Sprite.loadFrames(new int[]{131132, 131132, 131132}), false);
        menus[9].addItem(0, 0, Engine.getString(59), helpIcon, 13);
        menus[9].addItem(1, 0, Engine.getString(54), helpIcon, 14);
        menus[9].addItem(2, 0, Engine.getString(55), helpIcon, 15);
        menus[9].setSoftKey(0, 0);
        menus[9].setSoftKey(5, 1);
        menus[9].setTitle(Engine.getString(11), null, 1);
        menus[9].showFrame = true;
        menus[9].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(50)) {
            return false;
        }
        // Help pages 13 to 15 share one layout, each with its own title and body string, and all
        // lead back to menu 9.
        for (int i = 13; i <= 15; i++) {
            menus[i] = new MenuScreen();
            menuTargets[i] = 9;
            menus[i].setup(1, 1, 0);
            menus[i].setSoftKey(5, 0);
            int titleId = -1;
            int textId = -1;
            if (i == 13) {
                titleId = 59;
                textId = 63;
            } else if (i == 14) {
                titleId = 54;
                textId = 65;
            } else if (i == 15) {
                titleId = 55;
                textId = 64;
            }
            menus[i].setTitle(Engine.getString(titleId), null, 1);
            menus[i].addText(0, 1, Engine.getString(textId), -1);
            menus[i].showFrame = true;
            menus[i].setSize(Engine.getWidth(), Engine.getHeight());
        }
        if (isRebuild && loadStep(55)) {
            return false;
        }
        menus[11] = new MenuScreen();
        menus[11].setup(0, 4, 0);
        menus[11].setTitle(Engine.getString(53), null, 1);
        menus[11].setSoftKey(0, 0);
        menus[11].setSoftKey(5, 1);
        Sprite cityIcon = new Sprite(Sprite.loadFrames(new int[]{262240, 262240, 262240}), false);
        menus[11].addItem(0, 0, Engine.getString(54), cityIcon, 102);
        menus[11].addItem(1, 0, Engine.getString(55), new Sprite(Sprite.loadFrames(new int[]{262249, 262249, 262249}), false), 111);
        menus[11].addItem(2, 0, Engine.getString(57), new Sprite(Sprite.loadFrames(new int[]{262285, 262285, 262285}), false), 112);
        menus[11].addItem(3, 0, Engine.getString(56), new Sprite(Sprite.loadFrames(new int[]{262242, 262242, 262242}), false), 12);
        menus[11].showFrame = true;
        menus[11].setSize(Engine.getWidth(), Engine.getHeight());
        menuTargets[11] = 2;
        if (isRebuild && loadStep(60)) {
            return false;
        }
        // languages is kept for handleMenuSelect, which reads entry [1] of the highlighted
        // language. Each row here shows entry [0] and sends command 101.
        languages = Engine.getLanguages();
        menus[7] = new MenuScreen();
        menuTargets[7] = 6;
        menus[7].setup(0, languages.length, 0);
        menus[7].setTitle(Engine.getString(8), null, 1);
        menus[7].setSoftKey(0, 0);
        menus[7].setSoftKey(5, 1);
        for (int i = 0; i < languages.length; i++) {
            menus[7].addText(i, 0, languages[i][0], 101);
        }
        menus[7].showCursor = false;
        menus[7].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(65)) {
            return false;
        }
        menus[6] = new MenuScreen();
        menuTargets[6] = 2;
        menus[6].setup(0, 8, 0);
        menus[6].setTitle(Engine.getString(7), null, 1);
        menus[6].setSoftKey(0, 0);
        menus[6].setSoftKey(5, 1);
        menus[6].showFrame = true;
        // Options carry the volume option, plus a language row leading to menu 7 when several
        // languages exist.
        decorateMenu(menus[6]);
        if (Engine.getLanguages().length > 1) {
            Sprite languageIcon = new Sprite(Sprite.loadFrames(new int[]{131134, 131134, 131134}), false);
            menus[6].addItem(7, 0, Engine.getString(8), languageIcon, 7);
        }
        menus[6].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(70)) {
            return false;
        }
        // Pause menus 4 (level screen) and 19 (play) both use soft key 13 and the volume option;
        // only 19 adds restart (command 108).
        menus[4] = new MenuScreen();
        menuTargets[4] = 2;
        menus[4].setup(0, 7, 0);
        menus[4].setSoftKey(0, 0);
        menus[4].setSoftKey(13, 1);
        menus[4].setTitle(Engine.getString(13), null, 0);
        Sprite cityContinueIcon = new Sprite(Sprite.loadFrames(new int[]{131126, 131126, 131126}), false);
        menus[4].addItem(0, 0, Engine.getString(4), cityContinueIcon, 107);
        menus[4].showFrame = true;
        decorateMenu(menus[4]);
        menus[4].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(75)) {
            return false;
        }
        menus[19] = new MenuScreen();
        menuTargets[19] = 2;
        menus[19].setup(0, 7, 0);
        menus[19].setSoftKey(0, 0);
        menus[19].setSoftKey(13, 1);
        menus[19].setTitle(Engine.getString(13), null, 0);
        Sprite playContinueIcon = new Sprite(Sprite.loadFrames(new int[]{131126, 131126, 131126}), false);
        menus[19].addItem(0, 0, Engine.getString(4), playContinueIcon, 107);
        menus[19].addItem(1, 0, Engine.getString(5), new Sprite(Sprite.loadFrames(new int[]{131108, 131108, 131108}), false), 108);
        menus[19].showFrame = true;
        decorateMenu(menus[19]);
        menus[19].setSize(Engine.getWidth(), Engine.getHeight());
        if (isRebuild && loadStep(80)) {
            return false;
        }
        // These remaining steps only move the progress bar, with no work between them.
        if (isRebuild && loadStep(85)) {
            return false;
        }
        if (isRebuild && loadStep(90)) {
            return false;
        }
        if (isRebuild && loadStep(95)) {
            return false;
        }
        if (isRebuild && loadStep(100)) {
            return false;
        }
        return true;
    }

    /**
     * Drops cachedResource, asking for garbage collection only if it was set, then reloads the
     * level screen.
     */
    private static final void releaseResources() {
        if (cachedResource != null) {
            cachedResource = null;
            System.gc();
        }
        changeState(4, true);
    }

    /**
     * Adds the volume option at row 4, starting at the current volume. Changing it sends command
     * 106, which handleMenuSelect applies.
     */
    private static final void decorateMenu(MenuScreen menu) {
        Sprite icon = new Sprite(Sprite.loadFrames(new int[]{131128, 131128, 131195}), false);
        menu.addOption(4, Engine.getString(253), icon, Engine.getVolume(), 6, 106);
    }

    /**
     * Reuses or creates menus[10] as a modal dialog with an icon row and three message rows, sized
     * to 11/12 of the width and 3/5 of the height (220x192 on 240x320). Setting overlayActive
     * routes keys and ticks to the dialog, and keepAlive starts false, so endless play is frozen
     * behind it.
     */
    public static final void showDialog(int msg0, int msg1, Sprite icon, int msg2, int style) {
        Engine.clearKeys();
        if (menus[10] == null) {
            menus[10] = new MenuScreen();
        }
        menus[10].setup(2, 4, style);
        menus[10].layoutMode = 1;
        menus[10].addItem(0, 1, null, icon, -1);
        menus[10].addText(1, 1, Engine.getString(msg0), -1);
        menus[10].addText(2, 1, Engine.getString(msg1), -1);
        menus[10].addText(3, 1, Engine.getString(msg2), -1);
        Engine.setKeyMode(1, 0);
        menus[10].setSize((Engine.getWidth() * 11) / 12, (Engine.getHeight() * 3) / 5);
        menus[10].modal = true;
        menus[10].show();
        MenuScreen.openTime = 0;
        overlayActive = true;
        keepAlive = false;
    }

    /**
     * Writes msg into row 0 of the dialog and resizes it; showDialog must have created menus[10]
     * first. keepOpen lets endless play (state 11) keep updating while the dialog shows.
     */
    public static final void showMessage(String msg, boolean keepOpen) {
        menus[10].addText(0, 1, msg, -1);
        menus[10].setSize((Engine.getWidth() * 11) / 12, (Engine.getHeight() * 3) / 5);
        keepAlive = keepOpen;
    }

    /**
     * Replaces the menus and menuTargets arrays, which drops every earlier menu, the dialog
     * included, until buildMenus and showDialog create them again. A failed sprite preload is
     * ignored. It then builds the language list (menu 0), whose rows send command 100, and the
     * sound prompt (menu 1).
     */
    private static final void buildMainMenus() {
        menus = new MenuScreen[28];
        menuTargets = new int[28];
        try {
            Sprite.preload();
        } catch (IOException ioException) {
        }
        String[][] list = Engine.getLanguages();
        menus[0] = new MenuScreen();
        menus[0].setup(0, list.length, 3);
        menus[0].setSoftKey(0, 0);
        for (int i = 0; i < list.length; i++) {
            menus[0].addText(i, 0, list[i][0], 100);
        }
        menus[0].textColor = 16777215;
        menus[0].highlightColor = 9486550;
        menus[0].showCursor = false;
        menus[0].backgroundColor = 0;
        menus[0].setSize(Engine.getWidth(), Engine.getHeight());
        menus[1] = new MenuScreen();
        menus[1].setup(1, 2, 3);
        menus[1].setSoftKey(2, 0);
        menus[1].setSoftKey(7, 1);
        Sprite icon = new Sprite(Sprite.loadFrames(new int[]{262283, 262283, 262283}), false);
        menus[1].addItem(0, 1, null, icon, -1);
        menus[1].addText(1, 1, new StringBuffer().append("\\n").append(Engine.getString(255)).toString(), -1);
        menus[1].textColor = 16777215;
        menus[1].showCursor = false;
        menus[1].backgroundColor = 0;
        menus[1].setSize(Engine.getWidth(), Engine.getHeight());
    }

    /**
     * Full first load, in order: item registry, language list and sound prompt, loading image,
     * other menus, play screen, then the level screen sharing the play screen's buffer, and
     * finally the saved level state. Progress runs from 10 to 100, and an abort returns false.
     */
    private static boolean loadResources() {
        if (loadStep(10)) {
            return false;
        }
        initMenuItems();
        if (loadStep(20)) {
            return false;
        }
        buildMainMenus();
        images = new Image[2];
        images[0] = Engine.loadImage(65541);
        if (loadStep(30)) {
            return false;
        }
        if (loadStep(40)) {
            return false;
        }
        buildMenus(false);
        if (loadStep(50)) {
            return false;
        }
        if (loadStep(60)) {
            return false;
        }
        PlayScreen.init();
        if (loadStep(70)) {
            return false;
        }
        PlayScreen.loadAssets();
        if (loadStep(80)) {
            return false;
        }
        LevelScreen.initResources();
        LevelScreen.setBuffer(PlayScreen.getBuffer());
        if (loadStep(90)) {
            return false;
        }
        LevelScreen.resetState();
        LevelScreen.loadState();
        if (loadStep(100)) {
            return false;
        }
        return true;
    }

    /**
     * Applies a new language and reloads everything that holds strings. The language comes from
     * menu 0 or menu 7, depending on selectedItem. Settings are saved, items are registered again,
     * and the first-run menus are rebuilt only for command 100. Then the other menus, the level
     * and play strings, and a new score board follow.
     */
    private static boolean loadAfterRestore() {
        if (loadStep(10)) {
            return false;
        }
        if (selectedItem == 100) {
            Engine.setLanguage(menus[0].selectedIndex);
        } else {
            Engine.setLanguage(menus[7].selectedIndex);
        }
        if (loadStep(20)) {
            return false;
        }
        saveGame();
        if (loadStep(30)) {
            return false;
        }
        if (loadStep(40)) {
            return false;
        }
        initMenuItems();
        if (loadStep(50)) {
            return false;
        }
        if (selectedItem == 100) {
            buildMainMenus();
        }
        if (loadStep(60)) {
            return false;
        }
        buildMenus(false);
        if (loadStep(70)) {
            return false;
        }
        LevelScreen.loadStrings();
        if (loadStep(80)) {
            return false;
        }
        PlayScreen.loadStrings();
        if (loadStep(90)) {
            return false;
        }
        scoreBoard = Engine.createScoreBoard();
        if (loadStep(100)) {
            return false;
        }
        return true;
    }

    public DCWind() {
    }

    /**
     * 0 loading bar, 1 menu, 2 loading screen, 3 splash, 4 level screen, 5, 11 and 12 play, 7
     * score board, 8 extras, 13 language reload.
     */
    private static int state = 0;
    /**
     * State requested by changeState and applied by updateState; -1 when nothing is pending.
     */
    private static int nextState = 0;
    private static int currentMenu = 0;
    /**
     * Gameplay state (4, 5, 11 or 12) that the pause menu resumes or restarts.
     */
    private static int menuMode = 0;
    public static MenuScreen[] menus;
    /**
     * Menu index to show on the next processed tick; -1 when none.
     */
    private static int pendingMenu = 0;
    /**
     * Track last started by setMusic; -1 after a stop or a pause.
     */
    private static int currentMusic = -1;
    /**
     * Cleared to block one setMusic call; setMusic sets it back every time it runs.
     */
    private static boolean canSetMusic = true;
    private static Sprite cachedResource = null;
    private static int timer;
    private static boolean introShown = false;
    /**
     * Command (100 or 101) that started the language reload; it decides where state 13 continues.
     */
    private static int selectedItem;
    /**
     * [0] progress percentage for the bar and the loading steps, [1] non-zero once a language is
     * chosen, [2] set to 1 when the volume option changes.
     */
    private static int[] counters = new int[3];
    /**
     * For each menu index, the menu that back (item 5) returns to.
     */
    public static int[] menuTargets;
    /**
     * Set by drawScrollingText once all lines and one extra 2500-unit period have passed.
     */
    public static boolean textOverflow;
    public static Sprite resourceA;
    public static Sprite resourceB;
    public static Sprite resourceC;
    private static String[][] languages;
    private static boolean selectionChanged = false;
    private static int lastSelection;
    /**
     * True while the menus[10] dialog is shown and takes keys and ticks.
     */
    private static boolean overlayActive = false;
    /**
     * Marks a dialog hidden by a pause, to be reopened when gameplay resumes.
     */
    private static boolean overlaySuspended = false;
    /**
     * Set by resume (command 107) so that the next gameplay entry keeps the run instead of
     * resetting it.
     */
    private static boolean returnPending = false;
    /**
     * Lets endless play keep updating behind an open dialog.
     */
    private static boolean keepAlive = false;
    private static boolean needsRebuild = false;
    private static boolean stepDone = false;
    private static Image[] images;
    private static ScoreBoard scoreBoard;
    private static boolean hasSaveData = false;
    /**
     * Time gathered until at least 30 is available for one processed tick.
     */
    private static int tickAccumulator = 0;
    /**
     * Processed ticks left during which handleKey ignores keys.
     */
    private static int transitionFrames = 0;
    /**
     * True between a pause and resume; while set, ticks and keys are ignored and loaders abort.
     */
    private static boolean inputLocked = false;
}
