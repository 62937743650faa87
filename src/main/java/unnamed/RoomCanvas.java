/*
 * Drives the table screen of a four-seat board game client. It connects to the game server, walks
 * the login handshake, keeps seats and spectators up to date from server packets, draws the table,
 * and hands control to a JunqiGameCanvas when the server reports a game start. The handshake is a
 * chain inside onPacket: sendJoinRequest, then handleEnterReply sends the login, handleRoomInfo
 * sends sendEnterRoom, and a successful handleLoginResult sends sendRoomJoin, after which
 * handleMatchReply fills the seats. gameState (0 table, 1 start pending, 2 local ready, 3 game
 * running) decides where ticks, packets and dialogs go, while connection and session live in
 * UiHelper statics shared with other screens.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

/**
 * One object serves as listener for its own menu panel, for dialog results (onCommand), for the
 * text box commands and for network callbacks (onPacket, onTick, onNetworkEvent, onServerMessage).
 */
public final class RoomCanvas extends Canvas implements GameCallback, CommandListener, MenuListener,
		UpdateListener, SelectionListener {
	/**
	 * Four seats seen from the local player: handleMatchReply rotates server seats so the local
	 * player lands at index 3, and each seat's nextSpectator starts a singly linked chain of the
	 * users watching it.
	 */
	public PlayerInfo[] players;
	/**
	 * 0 at the table, 1 a start or resume is pending, 2 the server confirmed the local player's
	 * ready, 3 a game runs in gameScreen; onTick, onCommand and the notice cases of onPacket check
	 * for 3.
	 */
	public int gameState;
	/**
	 * While true, onServerMessage does not pass codes 1, 5 and 10 on to the listener.
	 */
	public boolean inLobby;
	public boolean online;
	/**
	 * Receives the packets onPacket does not handle itself, the ticks while gameState is 3, and
	 * server messages once the lobby is left.
	 */
	public UpdateListener listener;
	public NetworkManager network;
	public String myName;
	public String serverName;
	public String roomName;
	/**
	 * Zero-based table number from the match reply, -1 when there is none; shown to the user plus
	 * one.
	 */
	public short tableNo;
	/**
	 * Number of records in the last match reply, then raised by each seat update and lowered by
	 * each leave.
	 */
	public int roomCount;
	/**
	 * Set from bit 0 of the match reply flags and rewritten by state changes; while this or
	 * allowWatch is set the start button is not enabled.
	 */
	public boolean allowJoin;
	public boolean allowWatch;
	/**
	 * Server seat of the local player, -1 between matches; handed to the game as StartInfo.seat.
	 */
	public int gameSeat;
	public boolean spectating;
	/**
	 * The state-change packet that started the game, stored just before gameScreen.startGame is
	 * called.
	 */
	public MessagePacket pendingPacket;
	public boolean chatOpen;
	public MenuController menuScreen;
	public MenuPanel buttonPanel;
	public MenuItem[] startButtons;
	public MenuItem[] menuButtons;
	public Image avatarImage;
	public Image[][] startFrames;
	public Image[][] buttonFrames;
	/**
	 * Tick time of the last keep-alive; onTick sends the next one when more than 59 seconds have
	 * passed.
	 */
	private long lastKeepAlive;
	private MessagePacket keepAlivePacket;
	/**
	 * Equals 7 - gameSeat; adding it and taking the result modulo 4 turns any server seat into a
	 * local index.
	 */
	private int seatOffset;
	public boolean matchStarted;
	private JunqiGameCanvas gameScreen;
	private StartInfo startInfo;
	private static Image readyMark;
	private static Image flagMark;
	/**
	 * Static, like resourcesLoaded; the constructor clears both so each new canvas builds its
	 * images and buttons again.
	 */
	private static boolean uiBuilt;
	public static boolean resourcesLoaded;
	private GLWorld gameWorld;
	/**
	 * selectedMode, minScore, matchUserName and spectatorOption hold the matching choices
	 * committed with the left soft key.
	 */
	private byte selectedMode;
	private int minScore;
	private String matchUserName;
	private boolean spectatorOption;
	/**
	 * Set when the matching options open; the next commit with the left soft key clears it and
	 * sends a match request.
	 */
	private boolean awaitingMatchSetup;
	private Command okCommand;
	private Command cancelCommand;
	private Image backgroundImage;
	private Image chatBubble;
	private Image chatBubbleInner;
	private Image frameTopImage;
	private Image frameBottomImage;
	/**
	 * Toggled each animation step while the spinner runs; when true the four seat frame images are
	 * not drawn, which makes them blink.
	 */
	private boolean spinnerFlip;
	/**
	 * Counts 0 to 15 and wraps; paint maps it to the empty-seat animation frame.
	 */
	private int spinnerFrame;
	private boolean spinnerActive;
	/**
	 * Static counts taken from the enter reply; readServerList reads serverListSize.
	 */
	private static int serverCount;
	private static int serverListSize;
	/**
	 * Keeps timeout dialogs from stacking; handleRoomInfo clears it when the server answers again.
	 */
	private boolean disconnectShown;
	private int playersOnline;
	private Image sliderImage;
	/**
	 * 0 when the start button is not enabled, otherwise alternates 1 and 2 on each tick to pick
	 * the slider image column.
	 */
	private byte blinkState;
	private Image logoImage;
	private Image[] loadedImages;
	/**
	 * Once releaseResources sets it, onPacket drops every packet and returns false.
	 */
	private boolean destroyed;
	/**
	 * hintText is drawn in the top box at y 4 and written by showMessage mode 1; titleText is
	 * drawn at ScreenUtil.titleY and written by mode 0.
	 */
	private StringBuffer hintText;
	private StringBuffer titleText;
	/**
	 * Pixel scroll of each text line; a negative value moves the text right, for centring or for
	 * entering from the right edge.
	 */
	private int hintScrollX;
	private int titleScrollX;
	/**
	 * Keeps the animation loop of onNetworkEvent running and the chat bubble drawn.
	 */
	private boolean animating;
	private boolean inOptionsScreen;
	private boolean inSoundScreen;
	/**
	 * Bit value 1 means sound on and 2 means automatic ready, so 3 means both and 0 neither.
	 */
	private byte soundMode;
	private StringBuffer inputText;
	/**
	 * Page numbering starts at 1; rows of the first page carry no page offset.
	 */
	private byte pageCount;
	private byte currentPage;
	/**
	 * Rows of the open options screen, headings and the input row included.
	 */
	private byte optionCount;
	/**
	 * Index into optionRows of the highlighted row.
	 */
	private byte menuCursor;
	/**
	 * 0 play, 1 watch.
	 */
	private byte matchRole;
	/**
	 * 0 random, 1 minimum score, 2 named user; the input row can only be reached in modes 1 and 2.
	 */
	private byte matchMode;
	/**
	 * Y position of each option row.
	 */
	private int[] optionRows;
	private TextBox inputBox;
	private StringBuffer exitMessage;
	/**
	 * Set by reconnect when it resumed the paused main screen instead of connecting again.
	 */
	public boolean returnedToLobby;
	/** 已经显示过棋盘上的操作提示。 */
	public boolean introShown;
	/** 棋局进行中断线，重连后续玩。 */
	public boolean autoPlay;

	/**
	 * Clears both static UI flags, so buildUi reloads the image sheet and rebuilds the buttons for
	 * this instance even if an earlier canvas did; all four seats start empty.
	 */
	public RoomCanvas(final GLWorld gameWorld) {
		this.players = null;
		this.listener = null;
		this.network = null;
		this.myName = null;
		this.serverName = null;
		this.roomName = null;
		this.tableNo = -1;
		this.pendingPacket = null;
		this.menuScreen = null;
		this.buttonPanel = null;
		this.startButtons = null;
		this.menuButtons = null;
		this.avatarImage = null;
		this.startFrames = null;
		this.buttonFrames = null;
		this.keepAlivePacket = null;
		this.gameScreen = null;
		this.startInfo = null;
		this.gameWorld = null;
		this.minScore = -1;
		this.matchUserName = null;
		this.okCommand = null;
		this.cancelCommand = null;
		this.backgroundImage = null;
		this.chatBubble = null;
		this.chatBubbleInner = null;
		this.frameTopImage = null;
		this.frameBottomImage = null;
		this.disconnectShown = false;
		this.sliderImage = null;
		this.logoImage = null;
		this.loadedImages = null;
		this.destroyed = false;
		this.hintText = new StringBuffer();
		this.titleText = new StringBuffer();
		this.inputText = new StringBuffer();
		this.matchRole = 0;
		this.matchMode = 0;
		this.inputBox = null;
		this.exitMessage = null;
		this.returnedToLobby = false;
		RoomCanvas.uiBuilt = false;
		RoomCanvas.resourcesLoaded = false;
		this.gameWorld = gameWorld;
		this.blinkState = 0;
		this.players = new PlayerInfo[4];
		for (int i = 0; i < this.players.length; ++i) {
			(this.players[i] = new PlayerInfo()).reset();
		}
		this.gameState = 0;
		this.inLobby = true;
		ScreenUtil.setup(this, true);
	}

	/**
	 * Handles the two commands of the text box opened from the options input row. OK copies the
	 * text into inputText, in score mode as a parsed integer that becomes 0 on bad input (e.g.
	 * "12a" gives "0"), and returns to the options screen; Cancel returns without touching
	 * inputText, which already holds the box's starting text.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		UiHelper.sendCommand(1);
		if (command == this.okCommand) {
			if (displayable == this.inputBox) {
				int score = 0;
				if (this.matchMode == 1) {
					try {
						score = Integer.parseInt(this.inputBox.getString().trim());
					} catch (Exception ex) {
					}
				}
				if (this.inputText.length() > 0) {
					this.inputText.delete(0, this.inputText.length());
				}
				this.inputText.append((this.matchMode == 1) ? String.valueOf(score) : this.inputBox.getString());
				this.inOptionsScreen = true;
				UiHelper.world.display.setCurrent(this);
				return;
			}
		} else if (command == this.cancelCommand && displayable == this.inputBox) {
			this.inOptionsScreen = true;
			UiHelper.world.display.setCurrent(this);
			return;
		}
	}

	/**
	 * Runs only when focus arrives (b true) and just writes a caption for the focused button into
	 * the title line.
	 */
	public final void onMenuItemSelected(final Object o, final boolean b) {
		if (!b) {
			return;
		}
		if (o instanceof MenuItem) {
			if (o == this.startButtons[0]) {
				this.showMessage("“要开始游戏，请按下‘开始’按钮”", 0);
				return;
			}
			if (o == this.menuButtons[5]) {
				this.showMessage("“退出游戏”", 0);
				return;
			}
			if (o == this.menuButtons[3]) {
				this.showMessage("“重新匹配用户”", 0);
				return;
			}
			if (o == this.menuButtons[2]) {
				this.showMessage("“游戏设置”", 0);
				return;
			}
			if (o == this.menuButtons[0]) {
				this.showMessage("“用户信息”", 0);
				return;
			}
			if (o == this.menuButtons[1]) {
				this.showMessage("“帮助信息”", 0);
				return;
			}
			if (o == this.menuButtons[4]) {
				this.showMessage("“重新连接服务器”", 0);
			}
		}
	}

	/**
	 * Runs the action of an activated control; event code 1002 is ignored. Start and reconnect
	 * disable the start button only when their request went out.
	 */
	public final void onMenuItemAction(final Object o, final int n) {
		if (1002 == n) {
			return;
		}
		if (o instanceof MenuItem) {
			if (o == this.startButtons[0]) {
				if (this.sendStartRequest()) {
					this.setStartEnabled(false);
				}
			} else if (o == this.menuButtons[5]) {
				if (this.spectating) {
					this.leaveRoom();
					return;
				}
				// Dialog 7 leaves the room on YES; other answers fall through in onCommand to
				// showing this canvas again.
				UiHelper.dialog.show("提示", "退出,请选择［是］;更换游戏桌,请选择［否］然后选择［匹配］。", this, 7);
			} else if (o == this.menuButtons[3]) {
				this.showOptions(true);
			} else if (o == this.menuButtons[2]) {
				this.showOptions(false);
			} else if (o == this.menuButtons[0]) {
				this.showUserInfo(true);
			} else if (o == this.menuButtons[1]) {
				(new DialogBox()).show("帮助", "欢迎进入星河游戏手机版－星河四国军棋！当您在空座位上落座后，系统将自动为您匹配对手；准备就绪后请选择‘开始’项，人数一旦凑齐将迅速进入游戏。\n\n星河客服电话：\n010-55501234。\n\n星河客服信箱：\nservice@mail.example", this, 814, "返回", 1);
			} else if (o == this.menuButtons[4] && this.reconnect(true)) {
				this.setStartEnabled(false);
			}
		}
		// A select or fire event on the panel itself is redirected: with the start button enabled
		// it activates the match button, otherwise the start button.
		if (o == this.buttonPanel) {
			UiHelper.sendCommand(1);
			if (MenuItemState.EVENT_SELECT == n || MenuItemState.EVENT_FIRE == n) {
				if (this.startButtons[0].isEnabled()) {
					this.menuButtons[3].activate();
					return;
				}
				this.startButtons[0].activate();
			}
		}
	}

	/**
	 * A worker that cannot start sends the user back to the main screen; a resource load failure
	 * also drops the new connection so no half-built room stays connected.
	 */
	public final boolean connectAndEnter(final boolean online) {
		if (!this.connect(online)) {
			UiHelper.world.display.setCurrent(UiHelper.world.getMainScreen());
			return false;
		}
		if (!this.buildUi()) {
			this.disconnect();
			(new DialogBox()).show("提示", "装载游戏资源出错，请返回重试!", UiHelper.world.getMainScreen());
			return false;
		}
		return true;
	}

	/**
	 * Only starts the worker with code 1; the join request and the rest of the handshake happen
	 * later, so true means started, not connected.
	 */
	public final boolean connect(final boolean online) {
		this.online = online;
		UiHelper.showTip("正在连接服务器...");
		final Thread thread = new WorkerThread(this, 1, null);
		if (null == thread) {
			return false;
		}
		thread.start();
		return true;
	}

	public final void leaveRoom() {
		this.disconnect();
		this.resetState();
		UiHelper.world.display.setCurrent(UiHelper.world.getMainScreen());
	}

	/**
	 * Sets the start button's checked flag, which paint requires before drawing the blinking
	 * slider.
	 */
	public final void setStartEnabled(final boolean b) {
		this.startButtons[0].checked = b;
		this.repaint();
	}

	/**
	 * Lists server, room and table (the latter two only outside online contest mode), then each
	 * seat labelled from the local player at index 3: index 2 is the upper, index 0 the lower and
	 * index 1 the opposite player. Spectators are listed only offline once the game state has left
	 * 0; b chooses whether this canvas or the game screen is passed to dialog 814.
	 */
	public final void showUserInfo(final boolean b) {
		final StringBuffer sb = new StringBuffer();
		sb.append("服务器：").append(this.serverName);
		if (!this.online) {
			if (this.roomName != null) {
				sb.append("\n房间：").append(this.roomName);
			}
			if (this.tableNo != -1) {
				sb.append("\n桌号：").append(this.tableNo + 1);
			}
		} else {
			sb.append("\n为了保证比赛公平性，系统屏蔽所有参赛用户的用户名信息。");
		}
		sb.append("\n\n");
		for (int i = 0; i < this.players.length; ++i) {
			if (i != 0) {
				sb.append("\n");
			}
			if (this.players.length > 4) {
				sb.append("［" + i + "］号玩家\n");
			} else if (i == 3) {
				sb.append("［本家］\n");
			} else if (i == clampSeat(2)) {
				sb.append("［上家］\n");
			} else if (i == clampSeat(4)) {
				sb.append("［下家］\n");
			} else {
				sb.append("［对家］\n");
			}
			if (this.players[i].userName != null) {
				sb.append(UiHelper.buildUserInfo(this.players[i], false));
			} else {
				sb.append("无\n");
			}
		}
		if (!this.online && this.gameState != 0) {
			int n = 0;
			int n3 = 0;
			for (int j = 0; j < this.players.length; ++j, ++n3) {
				for (PlayerInfo spectator = this.players[j].nextSpectator; spectator != null; spectator = spectator.nextSpectator, ++n3) {
					if (n3 != 0) {
						sb.append("\n\n");
					}
					if (n == 0) {
						sb.append("旁观用户：\n");
						n = 1;
					}
					boolean b2 = false;
					// When the local user is watching, its own spectator record is marked by
					// comparing names.
					if (this.spectating) {
						b2 = (spectator.userName.compareTo(this.myName) == 0);
					}
					sb.append(UiHelper.buildUserInfo(spectator, b2));
					sb.append("旁观：").append(this.players[j].userName);
				}
			}
		}
		sb.append(" ");
		final DialogBox dialogBox = new DialogBox();
		if (b) {
			dialogBox.show("用户信息", sb.toString(), this, 814, "返回", 1);
			return;
		}
		dialogBox.show("用户信息", sb.toString(), this.gameScreen, 814, "返回", 1);
	}

	/**
	 * Wraps only one step past either end, not modulo: every negative value gives 3 and every
	 * value of 4 or more gives 0, e.g. 6 gives 0, not 2.
	 */
	public static final int clampSeat(final int n) {
		if (n < 0) {
			return 3;
		}
		if (n >= 4) {
			return 0;
		}
		return n;
	}

	/**
	 * Receives dialog results keyed by the id the dialog was shown with. Cases that break instead
	 * of returning end by showing this canvas, e.g. answering No to exit dialog 7.
	 */
	public final void onCommand(final int result, final int dialogId) {
		UiHelper.sendCommand(1);
		switch (dialogId) {
		case 1: {
			this.leaveRoom();
			return;
		}

		case 7: {
			if (result == DialogBox.YES) {
				this.leaveRoom();
				return;
			}
			break;
		}

		case 9: {
			this.leaveRoom();
			return;
		}

		case 804: {
			if (result == DialogBox.YES) {
				ScreenUtil.showExit(UiHelper.world, this.exitMessage.toString());
				UiHelper.world.notifyDestroyed();
				break;
			} else if (result == DialogBox.BACK) {
				UiHelper.world.showLobby();
				break;
			}
			break;
		}

		// Dialog 8 is the network error or timeout prompt. YES reconnects unless UiHelper.keyCodes
		// contains 1001, in which case the world exits; reconnect always returns true, so that
		// path returns. NO or BACK returns to the game screen while a game runs.
		case 8: {
			if (result == DialogBox.YES) {
				if (!UiHelper.containsShort((short) 1001, UiHelper.keyCodes)) {
					if (this.reconnect(true)) {
						return;
					}
					break;
				} else {
					this.gameWorld.exit();
					return;
				}
			} else if (result == DialogBox.BACK || result == DialogBox.NO) {
				if (this.gameState == 3) {
					this.gameWorld.display.setCurrent(this.gameScreen);
					return;
				} else {
					this.gameWorld.display.setCurrent(this);
					return;
				}
			} else {
				break;
			}
		}

		case 814: {
			if (result == DialogBox.BACK) {
				UiHelper.world.display.setCurrent(this);
			}
			return;
		}

		case 77: {
			if (result == DialogBox.YES) {
				this.disconnect();
				UiHelper.world.showLobby();
				return;
			}
			break;
		}

		// Dialogs 864 and 10 both resend the enter-room request, 10 after showing this canvas
		// first.
		case 864: {
			UiHelper.showTip("正在登录服务器..");
			this.sendEnterRoom();
			return;
		}

		case 10: {
			this.gameWorld.display.setCurrent(this);
			this.sendEnterRoom();
			return;
		}
		}
		UiHelper.world.display.setCurrent(this);
	}

	/**
	 * Has two modes: with an options screen open it draws the list over a plain background and
	 * returns; otherwise it draws the table frame, logo, seats with ready and flag marks, the
	 * start slider, the chat bubble and the two clipped scrolling texts.
	 */
	public final void paint(final Graphics graphics) {
		if (this.inOptionsScreen || this.inSoundScreen) {
			UiHelper.drawBackground(graphics);
			graphics.setColor(0);
			UiHelper.drawHeader(graphics, this.inOptionsScreen ? "匹配设置" : "游戏设置");
			if (this.inOptionsScreen) {
				if (this.pageCount > 1) {
					// rows past the first page are stored as row + page * 1000
					int n = this.currentPage;
					// Page 1 is compared as page 0 because its rows carry no offset; on page 2 a
					// row stored as 2032 gives 2032 / 1000 = 2 and is drawn at y 32.
					if (n == 1) {
						n = 0;
						graphics.drawString("选择游戏模式", 2, this.optionRows[0], 20);
					}
					if (this.optionRows[1] / 1000 == n) {
						UiHelper.drawCheckbox(graphics, "参与游戏", this.matchRole == 0, 2, this.optionRows[1] - (this.optionRows[1] > 1000 ? (this.currentPage * 1000) : 0), 0);
					}
					int n2 = 2;
					if (!this.isSingleSeat()) {
						if (this.optionRows[2] / 1000 == n) {
							UiHelper.drawCheckbox(graphics, "旁观游戏", this.matchRole == 1, 2, this.optionRows[2] - (this.optionRows[2] > 1000 ? (this.currentPage * 1000) : 0), 0);
						}
						++n2;
					}
					if (this.optionRows[n2] / 1000 == n) {
						graphics.drawString("选择匹配方式", 2, this.optionRows[n2] - (this.optionRows[n2] > 1000 ? (this.currentPage * 1000) : 0), 20);
					}
					if (this.optionRows[++n2] / 1000 == n) {
						UiHelper.drawCheckbox(graphics, "随机选择", this.matchMode == 0, 2, this.optionRows[n2] - (this.optionRows[n2] > 1000 ? (this.currentPage * 1000) : 0), 0);
					}
					if (this.optionRows[++n2] / 1000 == n) {
						UiHelper.drawCheckbox(graphics, "指定最小积分", this.matchMode == 1, 2, this.optionRows[n2] - (this.optionRows[n2] > 1000 ? (this.currentPage * 1000) : 0), 0);
					}
					// The named-user row exists only offline, matching the 8 rows showOptions
					// gives the offline matching screen.
					if (!this.online && this.optionRows[n2 += 1] / 1000 == n) {
						UiHelper.drawCheckbox(graphics, "指定用户", this.matchMode == 2, 2, this.optionRows[n2] - (this.optionRows[n2] > 1000 ? (this.currentPage * 1000) : 0), 0);
					}
					if (this.matchMode > 0 && this.optionRows[this.optionCount - 1] / 1000 == n) {
						UiHelper.drawLabelValue(graphics, "", (this.inputText.length() > 0) ? this.inputText.toString() : "", 2, this.optionRows[this.optionCount - 1] - (this.optionRows[this.optionCount - 1] > 1000 ? (this.currentPage * 1000) : 0));
					}
				} else {
					graphics.drawString("选择游戏模式", 2, this.optionRows[0], 20);
					UiHelper.drawCheckbox(graphics, "参与游戏", this.matchRole == 0, 2, this.optionRows[1], 0);
					int n3 = 2;
					if (!this.isSingleSeat()) {
						UiHelper.drawCheckbox(graphics, "旁观游戏", this.matchRole == 1, 2, this.optionRows[2], 0);
						++n3;
					}
					graphics.drawString("选择匹配方式", 2, this.optionRows[n3], 20);
					UiHelper.drawCheckbox(graphics, "随机选择", this.matchMode == 0, 2, this.optionRows[++n3], 0);
					UiHelper.drawCheckbox(graphics, "指定最小积分", this.matchMode == 1, 2, this.optionRows[++n3], 0);
					if (!this.online) {
						UiHelper.drawCheckbox(graphics, "指定用户", this.matchMode == 2, 2, this.optionRows[++n3], 0);
					}
					if (this.matchMode > 0) {
						UiHelper.drawLabelValue(graphics, "", this.inputText.toString(), 2, this.optionRows[this.optionCount - 1]);
					}
				}
			} else {
				// Each sound row is checked from one bit of soundMode: values 1 and 3 for sound, 2
				// and 3 for automatic ready.
				UiHelper.drawCheckbox(graphics, "开启声音", this.soundMode == 1 || this.soundMode == 3, 2, this.optionRows[0], 1);
				UiHelper.drawCheckbox(graphics, "自动举手", this.soundMode == 2 || this.soundMode == 3, 2, this.optionRows[1], 1);
			}
			UiHelper.drawSelectionBorder(graphics, 1, this.optionRows[this.menuCursor] - ((this.optionRows[this.menuCursor] > 1000) ? (this.currentPage * 1000) : 0), 206, ScreenUtil.rowHeight - 1);
			UiHelper.drawButton(graphics, "确定", 2, 208 - ScreenUtil.rowHeight - 1, 59, ScreenUtil.rowHeight);
			UiHelper.drawButton(graphics, "返回", 147, 208 - ScreenUtil.rowHeight - 1, 59, ScreenUtil.rowHeight);
			UiHelper.drawScrollArrows(graphics, this.pageCount, this.currentPage);
			return;
		}
		UiHelper.dialog.paintFrame(graphics, 0, 0, 208, 208);
		graphics.drawImage(this.logoImage, 6, 30, 20);
		graphics.drawImage(this.backgroundImage, 103, 46, 20);
		graphics.setColor(16314840);
		graphics.fillRect(16, 2, 170, 27);
		graphics.setColor(5392960);
		// Draws two borders, at inset 0 and inset 2; the size shrinks by i * i, so the inner one
		// is 166 by 23.
		for (int i = 0; i < 3; i += 2) {
			graphics.drawRect(16 + i, 2 + i, 170 - i * i, 27 - i * i);
		}
		if (this.menuScreen != null) {
			this.menuScreen.paint(graphics);
		}
		if (!this.spinnerFlip) {
			graphics.drawImage(this.frameTopImage, ScreenUtil.framePositions[0][0], ScreenUtil.framePositions[0][1], 20);
			graphics.drawImage(this.frameTopImage, ScreenUtil.framePositions[1][0], ScreenUtil.framePositions[1][1], 20);
			graphics.drawImage(this.frameBottomImage, ScreenUtil.framePositions[2][0], ScreenUtil.framePositions[2][1], 20);
			graphics.drawImage(this.frameBottomImage, ScreenUtil.framePositions[3][0], ScreenUtil.framePositions[3][1], 20);
		}
		for (int j = 0; j < this.players.length; ++j) {
			if (this.players[j].userName != null) {
				// avatarId % 2 picks column 0 or 1 of the avatar strip; columns 2 to 4 hold the
				// empty-seat frames.
				UiHelper.drawClippedImage(ScreenUtil.avatarPositions[j][0], ScreenUtil.avatarPositions[j][1], ScreenUtil.avatarPositions[j][2], ScreenUtil.avatarPositions[j][3], this.avatarImage, (this.players[j].avatarId % 2) * ScreenUtil.avatarPositions[j][2], 0, graphics, true);
			} else {
				// empty seats cycle through the waiting animation frames
				final int frameX = (this.spinnerFrame < 3) ? (ScreenUtil.avatarPositions[j][2] * 2) : ((this.spinnerFrame < 6) ? (ScreenUtil.avatarPositions[j][2] * 3) : ((this.spinnerFrame < 9) ? (ScreenUtil.avatarPositions[j][2] * 4) : ((this.spinnerFrame < 12) ? (ScreenUtil.avatarPositions[j][2] * 3) : (ScreenUtil.avatarPositions[j][2] * 2))));
				// spinnerFrame 0 to 2 uses column 2, 3 to 5 column 3, 6 to 8 column 4, 9 to 11
				// column 3 and 12 to 15 column 2, so the frames swing back and forth over 16
				// steps.
				UiHelper.drawClippedImage(ScreenUtil.avatarPositions[j][0], ScreenUtil.avatarPositions[j][1], ScreenUtil.avatarPositions[j][2], ScreenUtil.avatarPositions[j][3], this.avatarImage, frameX, 0, graphics, true);
			}
			if (this.players[j].readyFlag) {
				graphics.drawImage(RoomCanvas.readyMark, ScreenUtil.avatarPositions[j][0], ScreenUtil.avatarPositions[j][1], 20);
			}
			if (this.players[j].flagged) {
				graphics.drawImage(RoomCanvas.flagMark, ScreenUtil.avatarPositions[j][0] + ScreenUtil.avatarPositions[j][2] - 3, ScreenUtil.avatarPositions[j][1] + ScreenUtil.avatarPositions[j][3] - 10, 20);
			}
		}
		// blinkState is nonzero only while onTick sees the start button enabled, and the slider
		// also needs the checked flag.
		if (this.blinkState > 0) {
			if (this.startButtons[0].checked) {
				UiHelper.drawClippedImage(124, 28, 44, 24, this.sliderImage, (this.blinkState == 1) ? 0 : 44, 0, graphics, true);
			}
		}
		if (this.animating) {
			graphics.drawImage(this.chatBubble, 11, 134, 20);
			graphics.drawImage(this.chatBubbleInner, 13, 138, 20);
		}
		// Each text is clipped to its own line and the full clip is restored after, otherwise
		// everything drawn later would be cut to that line.
		graphics.setColor(255);
		graphics.setClip(15, ScreenUtil.titleY, 135, ScreenUtil.titleHeight);
		graphics.drawString(this.titleText.toString(), 15 - this.titleScrollX, ScreenUtil.titleY, 20);
		graphics.setClip(0, 0, 208, 208);
		graphics.setClip(21, 4, 156, ScreenUtil.titleHeight);
		graphics.drawString(this.hintText.toString(), 21 - this.hintScrollX, 4, 20);
		graphics.setClip(0, 0, 208, 208);
	}

	public final void pointerReleased(final int n, final int n2) {
	}

	public final void keyReleased(final int n) {
	}

	public final void keyPressed(final int n) {
		this.handleKey(n);
	}

	/**
	 * While an options screen is open, keys move, change or commit its rows and every key ends
	 * with an immediate repaint. Otherwise -8 is ignored, up and down wrap around the bottom
	 * button row, and the rest goes to the menu controller.
	 */
	private final void handleKey(final int n) {
		if (this.inOptionsScreen || this.inSoundScreen) {
			switch (n) {
			case MenuItemState.KEY_UP:
			case KEY_NUM2: {
				if (this.inOptionsScreen) {
					// Heading row 3 is skipped; going above row 1 wraps to the last reachable row,
					// which is the input row only when matchMode is above 0. Example offline, 8
					// rows, matchMode 0: from row 1 the cursor goes to 8 - 1 - 1 = 6.
					--this.menuCursor;
					if (!this.isSingleSeat() && this.menuCursor == 3) {
						--this.menuCursor;
					}
					if (this.menuCursor < 1) {
						this.menuCursor = (byte) (this.optionCount - ((this.matchMode > 0) ? 0 : 1) - 1);
					}
					if (this.pageCount > 1) {
						// The page follows the cursor row; a first-page row gives 0, which is
						// stored as page 1.
						if ((this.currentPage = (byte) (this.optionRows[this.menuCursor] / 1000)) == 0) {
							++this.currentPage;
						}
					}
				} else {
					// The sound screen has two rows, so up and down just swap 0 and 1.
					this.menuCursor = (byte) (1 - this.menuCursor);
				}
				break;
			}

			// The left soft key commits; unparsable score text leaves minScore at 0.
			case -6: {
				if (this.inOptionsScreen) {
					this.inOptionsScreen = false;
					this.spectatorOption = (this.isSingleSeat() ? false : (this.matchRole == 1));
					this.selectedMode = this.matchMode;
					this.minScore = 0;
					if (this.matchMode == 1) {
						try {
							if (this.inputText != null) {
								this.minScore = Integer.parseInt(this.inputText.toString());
							}
						} catch (Exception ex) {
							this.minScore = 0;
						}
					} else {
						// Modes 0 and 2 keep the text as matchUserName and save it in the session
						// for the next time the screen opens.
						this.matchUserName = this.inputText.toString();
						final byte[] unicodeBytes;
						if ((unicodeBytes = UiHelper.toUnicodeBytes(this.matchUserName)) != null) {
							UiHelper.session.setSavedBytes(unicodeBytes);
						}
					}
					// Only a screen opened from the match button sends a request; mode 1 sends the
					// score, mode 2 the name, and mode 0 sends -1 with no name, which
					// sendMatchRequest treats as random.
					if (this.awaitingMatchSetup) {
						this.awaitingMatchSetup = false;
						this.setStartEnabled(false);
						final String s = (2 == this.selectedMode) ? this.matchUserName : null;
						this.sendMatchRequest((1 == this.selectedMode) ? this.minScore : -1, s, this.spectatorOption);
					}
					break;
				}
				if (this.inSoundScreen) {
					this.inSoundScreen = false;
					GameState.soundEnabled = (this.soundMode == 1 || this.soundMode == 3);
					UiHelper.session.autoReady = (this.soundMode == 2 || this.soundMode == 3);
					break;
				}
				break;
			}

			case -5:
			case KEY_NUM5: {
				if (this.inOptionsScreen) {
					int n2;
					// n2 is the index of the matching-mode heading: 3 with the watch row present,
					// 2 without.
					if (!this.isSingleSeat()) {
						n2 = 3;
					} else {
						n2 = 2;
					}
					// Rows above that heading pick the role: row 1 gives 0 (play), row 2 gives 1
					// (watch).
					if (this.menuCursor < n2) {
						this.matchRole = (byte) (this.menuCursor - 1);
					} else if (this.menuCursor >= this.optionCount - 1) {
						this.inputBox = null;
						if (this.inputBox == null) {
							(this.inputBox = new TextBox("", "", 20, TextField.ANY)).addCommand(this.okCommand);
							this.inputBox.addCommand(this.cancelCommand);
							this.inputBox.setCommandListener(this);
						}
						if (this.inputText.length() > 0) {
							this.inputText.delete(0, this.inputText.length());
						}
						if (this.matchMode == 1) {
							this.inputBox.setString("0");
						} else if (UiHelper.session.getSavedText() != null) {
							this.inputBox.setString(UiHelper.session.getSavedText());
						}
						this.inputText.append(this.inputBox.getString());
						UiHelper.world.display.setCurrent(this.inputBox);
					} else {
						// Rows 4 to 6 map to modes 0 to 2; changing mode resets the input to "0"
						// for score or to the saved name.
						this.matchMode = (byte) (this.menuCursor - (n2 + 1));
						if (this.inputText.length() > 0) {
							this.inputText.delete(0, this.inputText.length());
						}
						if (this.matchMode == 1) {
							this.inputText.append("0");
						} else {
							this.inputText.append((UiHelper.session.getSavedText() != null) ? UiHelper.session.getSavedText() : "");
						}
					}
				} else if (this.menuCursor == 0) {
					// Row 0 flips the sound bit: 2 and 3 swap through 6 / soundMode (6 / 2 = 3, 6
					// / 3 = 2), 0 and 1 through 1 - soundMode.
					if (this.soundMode > 1) {
						this.soundMode = (byte) (6 / this.soundMode);
					} else {
						this.soundMode = (byte) (1 - this.soundMode);
					}
				} else if (this.soundMode == 1) {
					this.soundMode = 3;
				} else if (this.soundMode == 2) {
					this.soundMode = 0;
				} else if (this.soundMode == 0) {
					this.soundMode = 2;
				} else if (this.soundMode == 3) {
					this.soundMode = 1;
				}
				break;
			}

			case MenuItemState.KEY_DOWN:
			case KEY_NUM8: {
				if (this.inOptionsScreen) {
					// Down skips the matching heading (row 3, or row 2 without the watch row) and
					// wraps to row 1 past the last reachable row.
					++this.menuCursor;
					if (!this.isSingleSeat()) {
						if (this.menuCursor == 3) {
							++this.menuCursor;
						}
					} else if (this.menuCursor == 2) {
						++this.menuCursor;
					}
					if (this.menuCursor >= this.optionCount - ((this.matchMode > 0) ? 0 : 1)) {
						this.menuCursor = 1;
					}
					if (this.pageCount > 1) {
						if ((this.currentPage = (byte) (this.optionRows[this.menuCursor] / 1000)) == 0) {
							++this.currentPage;
						}
					}
					break;
				}
				this.menuCursor = (byte) (1 - this.menuCursor);
				break;
			}

			// The right soft key closes both screens without committing anything.
			case -7: {
				this.inOptionsScreen = false;
				this.inSoundScreen = false;
				break;
			}
			}
			this.repaint();
			this.serviceRepaints();
			return;
		}
		if (n == -8) {
			return;
		}
		// Up and down do nothing while the start button is enabled.
		if ((MenuItemState.KEY_UP == n || MenuItemState.KEY_DOWN == n) && this.startButtons[0].isEnabled()) {
			return;
		}
		if (MenuItemState.KEY_UP == n && this.menuButtons[0].isEnabled()) {
			this.menuButtons[5].activate();
			return;
		}
		if (MenuItemState.KEY_DOWN == n && this.menuButtons[5].isEnabled()) {
			this.menuButtons[0].activate();
			return;
		}
		this.menuScreen.handleKey(n);
	}

	/**
	 * Loads the image sheet only while the static resourcesLoaded is false and builds the buttons
	 * only while uiBuilt is false; array indexes are fixed slots of /roomres.png. Any load failure
	 * returns false so connectAndEnter can disconnect.
	 */
	private final boolean buildUi() {
		if (!RoomCanvas.resourcesLoaded) {
			try {
				this.loadedImages = UiHelper.readImages(this.getClass().getResourceAsStream("/roomres.png"));
				this.backgroundImage = this.loadedImages[9];
				this.sliderImage = this.loadedImages[2];
				this.logoImage = this.loadedImages[6];
			} catch (Exception ex) {
				return false;
			}
			RoomCanvas.resourcesLoaded = true;
		}
		if (!RoomCanvas.uiBuilt) {
			if (!this.loadImageSlices()) {
				return false;
			}
			this.menuScreen = new MenuController(this);
			final LayoutRect layoutRect = new LayoutRect(0, 0);
			layoutRect.setBounds(0, 30, 208, 178);
			(this.buttonPanel = new MenuPanel(layoutRect)).looping = false;
			this.buttonPanel.setListener(this);
			// The FIRE key code is set as the soft key on both panel and controller.
			this.buttonPanel.softKey = this.getKeyCode(FIRE);
			this.buttonPanel.setFlags(MenuPanel.FLAG_NUMBER_KEYS);
			this.menuButtons = new MenuItem[6];
			for (int i = 0; i < this.menuButtons.length; ++i) {
				// map button slot to its frame in the button image sheet
				int n = i;
				switch (i) {
				case 0: {
					n = 3;
					break;
				}

				case 1: {
					n = 4;
					break;
				}

				case 3: {
					n = 1;
					break;
				}

				case 4: {
					n = 5;
					break;
				}

				case 5: {
					n = 0;
					break;
				}
				}
				// Six buttons share the 208 pixel width, each 208 / 6 = 34 wide at x = i * 34, in
				// a 14 pixel row at y 194.
				layoutRect.x = i * (208 / this.menuButtons.length);
				layoutRect.y = 194;
				layoutRect.width = 208 / this.menuButtons.length;
				layoutRect.height = 14;
				(this.menuButtons[i] = new MenuItem(layoutRect)).setImages(this.buttonFrames[n][0], this.buttonFrames[n][1], null, null);
				this.buttonPanel.addItem(this.menuButtons[i]);
			}
			this.startButtons = new MenuItem[1];
			for (int j = 0; j < this.startButtons.length; ++j) {
				(this.startButtons[j] = new MenuItem()).setImages(this.startFrames[j][1], this.startFrames[j][0], null, this.startFrames[j][1]);
				this.startButtons[j].checked = false;
				this.buttonPanel.addItem(this.startButtons[j]);
			}
			layoutRect.setBounds(126, 30, 40, 20);
			this.startButtons[0].layout(layoutRect);
			this.menuScreen.addPanel(this.buttonPanel);
			this.menuScreen.softKey = this.getKeyCode(FIRE);
			this.showMessage("星河世界祝您游戏愉快！", 0);
			// Both commands have type OK with priorities 1 and 2; commandAction tells them apart
			// by identity.
			this.okCommand = new Command("确定", Command.OK, 1);
			this.cancelCommand = new Command("取消", Command.OK, 2);
			RoomCanvas.uiBuilt = true;
			return true;
		}
		return true;
	}

	/**
	 * Takes the remaining slots from loadedImages, cuts the button sheet into a 6 by 2 grid and
	 * the start sheet into 40 by 20 frames, then drops the whole array and asks for GC so the
	 * sheet can be freed. A null array or missing slot ends in the catch and returns false.
	 */
	private final boolean loadImageSlices() {
		try {
			this.chatBubble = this.loadedImages[11];
			this.chatBubbleInner = this.loadedImages[10];
			this.frameTopImage = this.loadedImages[1];
			this.frameBottomImage = this.loadedImages[0];
			this.avatarImage = this.loadedImages[4];
			final Image image = this.loadedImages[7];
			this.buttonFrames = UiHelper.splitImageGrid(image, image.getWidth() / 6, image.getHeight() / 2, 6, 2);
			this.startFrames = UiHelper.splitImageGrid(this.loadedImages[8], 40, 20, 1, 2);
			RoomCanvas.readyMark = this.loadedImages[3];
			RoomCanvas.flagMark = this.loadedImages[5];
			for (int i = 0; i < this.loadedImages.length; ++i) {
				this.loadedImages[i] = null;
			}
			this.loadedImages = null;
			System.gc();
			Thread.yield();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Always false, so the watch row and the skip over row 3 apply on every options screen.
	 */
	private final boolean isSingleSeat() {
		return false;
	}

	/**
	 * Codes 1, 5 and 10 go to the game listener once the lobby is left; every other code ends the
	 * session through confirm dialog 1, whose result leaves the room.
	 */
	public final void onServerMessage(final int n, final String s) {
		int n2 = 0;
		switch (n) {
		default: {
			n2 = 1;
			break;
		}

		case 1:
		case 5:
		case 10: {
			n2 = 0;
			break;
		}
		}
		if (n2 != 0) {
			(new DialogBox()).confirm("退出游戏", s, this, 1);
			return;
		}
		if (!this.inLobby && null != this.listener) {
			this.listener.onServerMessage(n, s);
		}
	}

	/**
	 * During a game ticks go only to the listener, so keep-alives are sent only outside state 3.
	 */
	public final void onTick(final long n) {
		if (this.gameState == 3 && null != this.listener) {
			this.listener.onTick(n);
		} else if (n - this.lastKeepAlive > 59000L) {
			this.lastKeepAlive = n;
			this.sendKeepAlive();
			// Also triggers GC when free memory falls under 100 KiB (102400 bytes).
			if (Runtime.getRuntime().freeMemory() < 102400L) {
				System.gc();
			}
		}
		// Start button enabled means blinkState swaps between 1 and 2 each tick; otherwise it is 0
		// and paint hides the slider.
		if (this.startButtons[0].isEnabled()) {
			this.blinkState = (byte) ((this.blinkState == 1) ? 2 : 1);
			return;
		}
		this.blinkState = 0;
	}

	/**
	 * Every packet here carries its id at offset 0 and its size minus 8 at offset 4 (16 bytes
	 * gives 8). This one is built once and only the low 32 bits of the current time at offset 12
	 * change per send.
	 */
	private final void sendKeepAlive() {
		if (this.keepAlivePacket == null) {
			(this.keepAlivePacket = new MessagePacket(16)).setInt(0, 272);
			this.keepAlivePacket.setInt(4, 8);
		}
		this.keepAlivePacket.setInt(12, (int) System.currentTimeMillis());
		UiHelper.connection.send(this.keepAlivePacket, -1);
	}

	public final void showNetworkError() {
		(new DialogBox()).show("网络错误", "网络连接错误，您需要重新连接吗?", this, 8);
	}

	/**
	 * Shows at most one timeout dialog until handleRoomInfo clears disconnectShown; the text
	 * depends on whether NetworkManager still has pending sends.
	 */
	public final void onDisconnectTimeout(final int n, final long n2) {
		if (this.disconnectShown) {
			return;
		}
		this.disconnectShown = true;
		if (NetworkManager.getPendingCount() > 0) {
			(new DialogBox()).show("提示消息", "您手机网络已阻塞，选择［是］重新连接，选择［否］继续等待。", this, 8);
			return;
		}
		(new DialogBox()).show("提示消息", "您手机与服务器联系超时，选择［是］重新连接，选择［否］继续等待。", this, 8);
	}

	/**
	 * Code 1 sends the join request that starts the handshake; code 2 is the animation loop
	 * started by startAnimation, which runs until animating turns false.
	 */
	public final void onNetworkEvent(final int n, final Object o) {
		if (n == 1) {
			if (!this.sendJoinRequest()) {
				(new DialogBox()).show("错误", "无法连接游戏服务器，请返回重试！", UiHelper.world.getMainScreen());
				return;
			}
		} else if (n == 2) {
			// animation loop: scrolls the two text lines and steps the seat spinner
			while (this.animating) {
				final int stringWidth;
				// Text wider than its 135 pixel clip scrolls 6 pixels per 200 ms step; narrower
				// text is centred by a negative offset, e.g. 95 pixels wide gives -(135 - 95) / 2
				// = -20 and is drawn at x 35.
				if ((stringWidth = ScreenUtil.font.stringWidth(this.titleText.toString())) > 135) {
					this.titleScrollX += 6;
				} else {
					this.titleScrollX = -(135 - stringWidth) / 2;
				}
				// Once the text has scrolled fully out (offset at least its width) it restarts at
				// -135 and enters again from the right edge.
				if (this.titleText.length() > 0 && this.titleScrollX >= stringWidth) {
					this.titleScrollX = -135;
				}
				final int stringWidth2;
				if ((stringWidth2 = ScreenUtil.font.stringWidth(this.hintText.toString())) > 156) {
					this.hintScrollX += 6;
				} else {
					this.hintScrollX = -(156 - stringWidth2) / 2;
				}
				if (this.hintText.length() > 0 && this.hintScrollX >= stringWidth2) {
					this.hintScrollX = -156;
				}
				// The spinner stops for good once a game has started.
				if (this.spinnerActive) {
					if (this.gameState < 3) {
						this.spinnerFrame = ((this.spinnerFrame + 1 > 15) ? 0 : (this.spinnerFrame + 1));
						this.spinnerFlip = !this.spinnerFlip;
					} else {
						this.spinnerActive = false;
					}
				}
				this.repaint();
				this.serviceRepaints();
				try {
					Thread.sleep(200L);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Makes this canvas the listener of UiHelper.connection so every later packet reaches
	 * onPacket. In online mode the contest record for the client name must exist; without it an
	 * error dialog is shown, the connection closed and true returned so the caller shows no second
	 * error.
	 */
	public final boolean sendJoinRequest() {
		if (!UiHelper.tryConnect()) {
			return false;
		}
		this.network = UiHelper.connection;
		UiHelper.connection.listener = this;
		final MessagePacket messagePacket;
		(messagePacket = new MessagePacket(82)).setInt(0, 50331649);
		messagePacket.setInt(4, 74);
		messagePacket.setShort(8, (short) 1);
		messagePacket.setShort(10, (short) 256);
		messagePacket.setInt(12, 2030032);
		messagePacket.setInt(16, UiHelper.session.clientId);
		messagePacket.setInt(20, UiHelper.session.loginCount);
		if (UiHelper.session.gameVersion == 0) {
			messagePacket.setInt(24, 0);
		} else {
			messagePacket.setInt(24, UiHelper.session.gameVersion);
		}
		messagePacket.setInt(28, 10004);
		messagePacket.setShort(32, (short) 936);
		messagePacket.setShort(34, (short) 1001);
		messagePacket.setShort(36, (short) 682);
		messagePacket.setShort(38, (short) 0);
		messagePacket.setShort(40, (short) 0);
		messagePacket.setShort(42, (short) 0);
		messagePacket.setShort(44, (short) 0);
		messagePacket.setShort(46, (short) 0);
		messagePacket.setShort(48, (short) 0);
		messagePacket.setShort(50, (short) 1);
		messagePacket.setShort(52, (short) 64);
		messagePacket.setShort(54, (short) 18);
		messagePacket.setInt(60, 18809091);
		if (this.online) {
			this.myName = UiHelper.session.getClientName();
			final String[] record;
			if ((record = ServerConnector.findRecord(this.myName)) == null) {
				(new DialogBox()).show("错误", "比赛数据文件可能损坏，请稍候重试", this.gameWorld.getMainScreen());
				this.disconnect();
				return true;
			}
			messagePacket.setShort(64, (short) Integer.parseInt(record[0]));
		}
		messagePacket.setShort(66, (short) 0);
		// The connection's keep-alive starts only after the request was sent.
		if (!UiHelper.connection.send(messagePacket, -1)) {
			return false;
		}
		UiHelper.connection.startKeepAlive();
		this.gameState = 0;
		this.inLobby = true;
		return true;
	}

	/**
	 * Sets bit 0 of the flags when autoStart is on, writes the name bytes at 20 and the password
	 * bytes at 60. Online mode uses contest credentials and falls back to the saved ones; with
	 * neither it returns false. myName is set here and later identifies the local player in leave
	 * and ready packets.
	 */
	private final boolean sendLogin() {
		int n2 = 0;
		if (UiHelper.session.autoStart) {
			n2 |= 0x1;
		}
		final MessagePacket messagePacket;
		(messagePacket = new MessagePacket(92)).setInt(0, 50331650);
		messagePacket.setInt(4, 84);
		messagePacket.setInt(8, 10004);
		messagePacket.setInt(12, n2);
		messagePacket.setInt(16, 0);
		byte[] array = null;
		if (this.online) {
			array = UiHelper.session.contestNameBytes;
			this.myName = UiHelper.session.getClientName();
		}
		if (null == array) {
			array = UiHelper.session.fallbackNameBytes;
			this.myName = UiHelper.session.getFallbackName();
		}
		if (null == array) {
			return false;
		}
		messagePacket.setBytes(20, array, array.length);
		byte[] array2 = null;
		if (this.online) {
			array2 = UiHelper.session.passwordBytes;
		}
		if (null == array2) {
			array2 = UiHelper.session.passwordFallback;
		}
		if (null == array2) {
			return false;
		}
		messagePacket.setBytes(60, array2, array2.length);
		if (!UiHelper.connection.send(messagePacket, -1)) {
			return false;
		}
		return true;
	}

	/**
	 * The session's room key is written at both 16 and 20.
	 */
	public final boolean sendEnterRoom() {
		final MessagePacket messagePacket;
		(messagePacket = new MessagePacket(24)).setInt(0, 20);
		messagePacket.setInt(4, 16);
		messagePacket.setShort(8, (short) 1001);
		messagePacket.setShort(10, (short) 682);
		messagePacket.setInt(12, -2130706178);
		messagePacket.setInt(16, UiHelper.session.roomKey);
		messagePacket.setInt(20, UiHelper.session.roomKey);
		if (!UiHelper.connection.send(messagePacket, -1)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false without a connection, as after a failed login.
	 */
	private final boolean sendHeartbeat() {
		final MessagePacket messagePacket = new MessagePacket(14);
		messagePacket.setInt(0, 50335751);
		messagePacket.setInt(4, 6);
		messagePacket.setInt(8, 10004);
		messagePacket.setShort(12, (short) 0);
		if (UiHelper.connection == null) {
			return false;
		}
		if (!UiHelper.connection.send(messagePacket, -1)) {
			return false;
		}
		return true;
	}

	/**
	 * Status 0 closes and clears the connection and sends nothing more. Otherwise it steps past
	 * serverCount entries, each a 20-byte part plus four fields whose sizes getLength reports, to
	 * reach the room list; the room key and all remaining bytes go to the session for
	 * readServerList. The login is sent next either way.
	 */
	private final boolean handleEnterReply(final MessagePacket messagePacket) {
		final int status = messagePacket.getInt(8);
		RoomCanvas.serverCount = Math.max(0, messagePacket.getShort(16));
		RoomCanvas.serverListSize = Math.max(0, messagePacket.getShort(18));
		if (status == 0) {
			UiHelper.connection.close(true);
			UiHelper.connection = null;
			return false;
		}
		int n = 20;
		if (RoomCanvas.serverCount > 0) {
			n += 4;
			int i = 0;
			while (i < RoomCanvas.serverCount) {
				n += 20;
				n += messagePacket.getLength(n);
				n += messagePacket.getLength(n);
				n += messagePacket.getLength(n);
				n += messagePacket.getLength(n);
				++i;
			}
		}
		// The bounds test keeps the room key read inside the packet; n >= 0 rejects offsets pushed
		// negative by bad lengths.
		if (RoomCanvas.serverListSize > 0 && n >= 0 && n + 4 <= messagePacket.size()) {
			final int roomKey = messagePacket.getInt(n);
			n += 4;
			UiHelper.session.roomKey = roomKey;
			UiHelper.session.roomCountSaved = RoomCanvas.serverListSize;
			UiHelper.session.roomListBytes = new byte[messagePacket.size() - n];
			System.arraycopy(messagePacket.data, n, UiHelper.session.roomListBytes, 0, messagePacket.size() - n);
		}
		return this.sendLogin();
	}

	/**
	 * Shows a notice only for status 0: mode 1 reads a string of the given length at 16, mode 2 a
	 * zero-terminated one, other modes show no text. Always returns true.
	 */
	public static final boolean showServerNotice(final MessagePacket packet, final int n) {
		if (packet.getInt(8) == 0) {
			final int length = packet.getInt(12);
			String s = null;
			if (n == 1) {
				s = packet.getString(16, length);
			} else if (n == 2) {
				s = packet.getCString(16);
			}
			(new DialogBox()).notice("服务器提示", s);
		}
		return true;
	}

	/**
	 * Parses serverListSize entries from the packet at offset, or, when fromPacket is false, from
	 * the bytes handleEnterReply saved, starting at 0. The result always has serverListSize + 1
	 * slots; with a null packet they all stay null.
	 */
	public static final ServerEntry[] readServerList(MessagePacket messagePacket, int offset, final boolean fromPacket) {
		if (!fromPacket) {
			(messagePacket = new MessagePacket(UiHelper.session.roomListBytes.length)).setBytes(0, UiHelper.session.roomListBytes, UiHelper.session.roomListBytes.length);
			offset = 0;
			RoomCanvas.serverListSize = UiHelper.session.roomCountSaved;
		}
		final ServerEntry[] array = new ServerEntry[RoomCanvas.serverListSize + 1];
		if (messagePacket != null) {
			for (int i = 0; i < RoomCanvas.serverListSize; ++i) {
				array[i] = new ServerEntry();
				array[i].name = messagePacket.getCStringAt(offset);
				offset += 4;
				array[i].port = messagePacket.getInt(offset);
				offset += 4;
				// Each entry is a name, a port int, address bytes whose size getLength reports,
				// and one more field skipped by its own length.
				final int length = messagePacket.getLength(offset);
				array[i].address = new byte[length];
				messagePacket.getBytes(offset, array[i].address, length);
				final int next = offset + length;
				final int extraLength = messagePacket.getLength(next);
				messagePacket.getCString(next);
				offset = next + extraLength;
			}
			// a fixed fallback server is always appended
			(array[RoomCanvas.serverListSize] = new ServerEntry()).port = 3006;
			array[RoomCanvas.serverListSize].name = "203.0.113.75";
			array[RoomCanvas.serverListSize].address = UiHelper.toUnicodeBytes("203.0.113.75");
			return array;
		}
		return array;
	}

	/**
	 * Ignored in online mode when it concerns the user's own contest number, or when the text is
	 * shorter than 2; a notice id already in the session is not shown again.
	 */
	private final boolean handleRoomNotice(final MessagePacket messagePacket) {
		final short contestNumber = messagePacket.getShort(18);
		if (this.online && contestNumber == Integer.parseInt(ServerConnector.findRecord(this.myName)[0])) {
			return true;
		}
		final int noticeId = messagePacket.getInt(20);
		final int length;
		if ((length = messagePacket.getInt(24)) < 2) {
			return true;
		}
		final String string = messagePacket.getString(28, length);
		if (UiHelper.session.newsId != noticeId) {
			UiHelper.session.newsId = noticeId;
			(new DialogBox()).show("游戏快讯", string, this);
		}
		return true;
	}

	/**
	 * Dispatches by message id and passes unknown ids to the game listener. Every packet refreshes
	 * NetworkManager.lastActivity; false is returned only after releaseResources.
	 */
	public final boolean onPacket(final int n, final MessagePacket messagePacket) {
		if (this.destroyed) {
			return false;
		}
		NetworkManager.lastActivity = System.currentTimeMillis();
		switch (n) {
		case -2147483628: {
			this.handleEnterReply(messagePacket);
			break;
		}

		case -2097151941: {
			this.handleServerStatus(messagePacket);
			break;
		}

		case -2097151968: {
			this.handleChat(messagePacket);
			break;
		}

		case -2097151999: {
			this.handleRoomInfo(messagePacket);
			break;
		}

		case -2097151998: {
			this.handleLoginResult(messagePacket);
			UiHelper.dialog.dismiss();
			break;
		}

		case -2097150976: {
			if (UiHelper.session != null) {
				UiHelper.session.setBusy(false);
				break;
			}
			break;
		}

		case -2097151983: {
			this.handleSeatUpdate(messagePacket);
			break;
		}

		case -2097151982: {
			this.handlePlayerLeave(messagePacket);
			break;
		}

		case -2097151981: {
			this.handlePlayerReady(messagePacket);
			break;
		}

		case -2097151980: {
			this.handleStateChange(messagePacket);
			break;
		}

		case -2097151984: {
			// If the game screen is showing and allowJoin is set when a match reply arrives, the
			// game is told with code 4 that the room lost contact, before the seats are rebuilt.
			if (this.gameWorld.display.getCurrent().equals(this.gameScreen) && this.allowJoin) {
				this.listener.onServerMessage(4, "［" + this.myName + "］的游戏室已经与服务器失去联系，游戏无法继续进行。");
			}
			this.handleMatchReply(messagePacket);
			break;
		}

		case -2097147897: {
			this.handleRoomNotice(messagePacket);
			break;
		}

		case 50331670: {
			// Both notice ids first show the screen that fits gameState, then wait one second
			// before the dialog.
			this.gameWorld.display.setCurrent(this.gameState == 3 ? this.gameScreen : this);
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {
			}
			showServerNotice(messagePacket, 1);
			break;
		}

		case 275: {
			this.gameWorld.display.setCurrent(this.gameState == 3 ? this.gameScreen : this);
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {
			}
			showServerNotice(messagePacket, 2);
			break;
		}

		default: {
			if (null != this.listener) {
				this.listener.onPacket(n, messagePacket);
				break;
			}
			break;
		}
		}
		return true;
	}

	/**
	 * A room info packet shows the link works, so timeout dialogs may appear again. Client id and
	 * version are taken only while the session still holds 0; the step ends with sendEnterRoom.
	 */
	private final synchronized boolean handleRoomInfo(final MessagePacket messagePacket) {
		this.disconnectShown = false;
		if (0 == UiHelper.session.clientId) {
			UiHelper.session.setClientId(messagePacket.getInt(12));
		}
		if (0 == UiHelper.session.gameVersion) {
			UiHelper.session.setGameVersion(messagePacket.getInt(36));
		}
		UiHelper.session.spectatorAllowed = (messagePacket.getInt(40) == 1);
		final short textOffset = messagePacket.getShort(44);
		final short textLength = messagePacket.getShort(46);
		if (textLength > 0 && textOffset >= 48) {
			messagePacket.getString(textOffset, textLength);
		}
		return this.sendEnterRoom();
	}

	/**
	 * Status 1 is success; status 34 with a nonzero flag at 36 and non-empty text starts over with
	 * a new join request. Any other result shows an error (login texts for 32, NetworkManager's
	 * text otherwise) and drops the connection.
	 */
	private final synchronized boolean handleLoginResult(final MessagePacket messagePacket) {
		final int status = messagePacket.getInt(8);
		final int errorCode = messagePacket.getInt(12);
		if (1 == status) {
			this.playersOnline = messagePacket.getInt(16);
			final int loginCount = messagePacket.getInt(20);
			final short nameOffset = messagePacket.getShort(24);
			final short nameLength;
			if ((nameLength = messagePacket.getShort(26)) > 0 && nameOffset >= 44) {
				this.serverName = messagePacket.getString(nameOffset, nameLength);
			}
			this.showMessage("正在匹配游戏，如果长时间没有响应，请按下[重连]按钮重新连接。", 0);
			if (!this.online) {
				UiHelper.session.setConnectState(0);
			}
			// A server count above 5 replaces the local one; otherwise the local count goes up by
			// one, e.g. local 2 with server 3 saves 3.
			if (loginCount > 5) {
				UiHelper.session.loginCount = loginCount;
				UiHelper.session.setLoginCount(loginCount);
			} else {
				UiHelper.session.setLoginCount(++UiHelper.session.loginCount);
			}
			// connectCount grows only on the first success after the server was marked
			// unavailable.
			if (!UiHelper.world.serverAvailable) {
				UiHelper.session.setConnectCount(++UiHelper.session.connectCount);
			}
			UiHelper.world.serverAvailable = true;
			UiHelper.session.resetTimers();
			UiHelper.world.display.setCurrent(this);
			this.startAnimation();
			this.sendRoomJoin();
		} else {
			if (34 == status) {
				final short textOffset = messagePacket.getShort(32);
				final short textLength = messagePacket.getShort(34);
				if (messagePacket.getShort(36) != 0) {
					boolean b = false;
					if (textLength > 0) {
						messagePacket.getString(textOffset, textLength);
						b = true;
					}
					if (b) {
						this.sendJoinRequest();
						return true;
					}
				}
			}
			String s;
			if ((s = ((32 == status) ? this.errorMessageFor(errorCode) : NetworkManager.errorText(status))) != null) {
				(new DialogBox()).show("错误", s, UiHelper.world.getMainScreen());
			}
			UiHelper.connection.close(true);
			UiHelper.connection = null;
		}
		// After a failure the connection is already null, so sendHeartbeat returns false without
		// sending.
		this.sendHeartbeat();
		return true;
	}

	/**
	 * Unlisted codes give the generic login error text.
	 */
	private final String errorMessageFor(final int n) {
		String s = null;
		switch (n) {
		case 2: {
			s = "服务器现在太忙，请稍候再进入。";
			break;
		}

		case 3: {
			s = "您的游戏版本太旧了，请下载新的版本。";
			break;
		}

		case 4: {
			s = "您的软件已经超过免费使用期，请交费后再进入。";
			break;
		}

		case 5: {
			s = "试用版已到期，您需要重新下载缴费版。";
			break;
		}

		case 8: {
			s = "您输入的用户名没有在星河世界注册过，请注册后再进入。";
			break;
		}

		case 9: {
			s = "您使用的是未经星河授权的oem版软件，不能进入，请与你的设备提供商联系。";
			break;
		}

		case 16: {
			s = "已有一个相同名字的在服务器中存在，您不能进入。";
			break;
		}

		case 19: {
			s = "试用过期或者客户端不被认可，请重新安装。请访问wap.example";
			break;
		}

		case 32: {
			s = "用户名或密码输入错误，请输入正确的用户名和密码。";
			break;
		}

		case 64: {
			s = "服务器人满，请稍候再进入。";
			break;
		}

		case 4098: {
			s = "您的游戏版本太高了服务器不支持。";
			break;
		}

		default: {
			s = "登录游戏服务器出错，请稍候再试。";
			break;
		}
		}
		return s;
	}

	/**
	 * Failure statuses give a message, clear the table number and disable start. On success all
	 * table state is cleared and records are read from recordOffset, which must lie past the
	 * 28-byte header with at most four players. A record whose seat maps outside 0 to 3 returns
	 * false with the seats partly filled.
	 */
	private final synchronized boolean handleMatchReply(final MessagePacket messagePacket) {
		if (!UiHelper.containsShort((short) 1001, UiHelper.keyCodesPaired)) {
			this.spinnerActive = false;
		}
		final int status;
		if ((status = messagePacket.getInt(8)) != 1) {
			String s = null;
			switch (status) {
			case 35: {
				s = "游戏服务器所有房间人满,请稍候再试。";
				break;
			}

			case 54: {
				s = "没有找到满足您指定分数的游戏，请改变匹配条件再试。";
				break;
			}

			case 53: {
				s = "没有找到您要匹配的用户，可能用户不存在。";
				break;
			}

			case 48: {
				s = "您正在玩游戏，不能改变游戏位置。";
				break;
			}

			case 36: {
				s = "正在进行座位匹配，不接受新的匹配请求，请稍候再试。";
				break;
			}

			case 49: {
				s = "您正在旁观游戏，不能改变游戏位置。";
				break;
			}

			default: {
				s = "匹配游戏时没有找到合适游戏位置，请稍候再匹配游戏。";
				break;
			}
			}
			this.tableNo = -1;
			this.setStartEnabled(false);
			(new DialogBox()).show("错误", s, this);
			return false;
		}
		this.tableNo = -1;
		this.roomCount = -1;
		this.gameSeat = -1;
		this.allowJoin = false;
		this.allowWatch = false;
		this.spectating = false;
		this.roomName = null;
		this.resetPlayers();
		final short tableSize = messagePacket.getShort(16);
		final short recordOffset = messagePacket.getShort(18);
		this.roomCount = messagePacket.getShort(20);
		this.tableNo = messagePacket.getShort(22);
		final short seat = messagePacket.getShort(24);
		this.gameSeat = seat;
		final short flags = messagePacket.getShort(26);
		this.allowJoin = ((flags & 0x1) > 0);
		this.allowWatch = ((flags & 0x2) > 0);
		if (recordOffset >= 28 && tableSize <= this.players.length) {
			// rotate seats so the local player ends up at index 3
			this.seatOffset = 7 - seat;
			int offset = recordOffset;
			for (short record = 0; record < this.roomCount; ++record) {
				// The seat byte at record offset 150 is the byte readPlayerInfo stores as level.
				// Example with gameSeat 1: seatOffset 6, so server seats 2, 3, 0 and 1 land at
				// indexes 0, 1, 2 and 3.
				final int index = (messagePacket.getByte(offset + 150) + this.seatOffset) % 4;
				if (index < 0 || index >= this.players.length) {
					return false;
				}
				// A 3 in the kind byte at record offset 153 marks a spectator.
				if (3 == messagePacket.getByte(offset + 153)) {
					// spectators are chained behind the seated player they watch
					PlayerInfo owner = this.players[index];
					final PlayerInfo spectator = new PlayerInfo();
					offset = this.readPlayerInfo(spectator, messagePacket, offset);
					// Walks to the end of the chain, so spectators stay in arrival order.
					do {
						if (null == owner.nextSpectator) {
							owner.nextSpectator = spectator;
							break;
						}
					} while ((owner = owner.nextSpectator) != null);
				} else {
					offset = this.readPlayerInfo(this.players[index], messagePacket, offset);
				}
			}
			final short nameOffset = messagePacket.getShort(12);
			final short nameLength;
			if ((nameLength = messagePacket.getShort(14)) > 0 && nameOffset >= 28) {
				this.roomName = messagePacket.getString(nameOffset, nameLength);
			}
			this.gameState = 0;
			this.matchStarted = true;
			this.showMessage("“要开始游戏，请按下‘开始’按钮”", 0);
			if (this.serverName != null) {
				this.showMessage(new StringBuffer().append("当前服务器人数：").append(this.playersOnline)
						.append("\u3000").append(this.online ? ServerConnector.findRecord(this.myName)[1] : "")
						.append(" 服务器：").append(this.serverName)
						.append(this.online ? ""
								: this.roomName != null
										? " 房间:" + this.roomName + " 桌号: " + (this.tableNo + 1) : "")
						.toString(), 1);
			}
			this.sendKeepAlive();
			// With automatic ready the ready request goes out at once; otherwise start is enabled
			// only when neither join nor watch flag is set.
			if (UiHelper.session.autoReady) {
				this.setStartEnabled(false);
				this.sendReadyState(true);
			} else {
				this.showMessage("“要开始游戏，请按下‘开始’按钮”", 0);
				this.setStartEnabled(!this.allowJoin && !this.allowWatch);
				if (this.startButtons[0].checked) {
					this.startButtons[0].activate();
				}
			}
			// The spinner restarts unless UiHelper.keyCodesPaired contains 1001.
			if (!UiHelper.containsShort((short) 1001, UiHelper.keyCodesPaired)) {
				this.spinnerActive = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Also drops every spectator chain and disables start.
	 */
	public final void resetPlayers() {
		for (int i = 0; i < this.players.length; ++i) {
			this.players[i].reset();
			this.players[i].nextSpectator = null;
		}
		this.setStartEnabled(false);
	}

	/**
	 * Reads one fixed 156-byte record at n: texts of 40, 40 and 32 bytes, six ints, a skipped int,
	 * status, a skipped int and short, then level and role bytes at 150 and 151 and four skipped
	 * bytes. Returns n + 156, the start of the next record.
	 */
	private final int readPlayerInfo(final PlayerInfo player, final MessagePacket messagePacket, int n) {
		final byte[] data = messagePacket.data;
		player.userName = UiHelper.readCString(data, n);
		n += 40;
		player.nickname = UiHelper.readCString(data, n);
		n += 40;
		player.title = UiHelper.readCString(data, n);
		n += 32;
		player.avatarId = messagePacket.getInt(n);
		n += 4;
		player.score = messagePacket.getInt(n);
		n += 4;
		player.wins = messagePacket.getInt(n);
		n += 4;
		player.losses = messagePacket.getInt(n);
		n += 4;
		player.draws = messagePacket.getInt(n);
		n += 4;
		player.escapes = messagePacket.getInt(n);
		n += 4;
		n += 4;
		player.status = messagePacket.getInt(n);
		n += 4;
		n += 4;
		n += 2;
		player.level = messagePacket.getByte(n++);
		player.levelValue = (short) player.level;
		player.role = messagePacket.getByte(n++);
		n++;
		n++;
		n += 2;
		player.flagged = false;
		player.readyFlag = false;
		// Status 1 or 3 shows the ready mark; role 11 shows the flag mark.
		if (player.status == 1 || player.status == 3) {
			player.readyFlag = true;
		}
		if (player.role == 11) {
			player.flagged = true;
		}
		return n;
	}

	/**
	 * Uses the match reply record layout at 12, so the seat byte is at 162 and the kind byte at
	 * 165; kind 1 refills the seat, anything else appends a spectator. roomCount rises either way.
	 */
	private final synchronized boolean handleSeatUpdate(final MessagePacket messagePacket) {
		final int index = (messagePacket.getByte(162) + this.seatOffset) % 4;
		if (index < 0 || index >= this.players.length) {
			return false;
		}
		if (messagePacket.getByte(165) != 1) {
			final PlayerInfo spectator = new PlayerInfo();
			if (null == spectator) {
				return false;
			}
			this.readPlayerInfo(spectator, messagePacket, 12);
			PlayerInfo owner = this.players[index];
			do {
				if (null == owner.nextSpectator) {
					owner.nextSpectator = spectator;
					break;
				}
			} while ((owner = owner.nextSpectator) != null);
		} else {
			this.players[index].reset();
			this.readPlayerInfo(this.players[index], messagePacket, 12);
			this.repaint();
		}
		++this.roomCount;
		return true;
	}

	/**
	 * The name is read from 12, up to 40 bytes. The scan stops at the seat holder with that name,
	 * and if that is the local player at index 3 the whole table is cleared; otherwise each seat's
	 * spectator chain is searched and a match unlinked through its predecessor. roomCount drops
	 * even when no one matched.
	 */
	private final synchronized boolean handlePlayerLeave(final MessagePacket messagePacket) {
		final String string = messagePacket.getString(12, 40);
		if (null == string) {
			return false;
		}
		final boolean b;
		if (b = (string.compareTo(this.myName) == 0)) {
			this.roomName = null;
			this.tableNo = -1;
		}
		for (int i = 0; i < this.players.length; ++i) {
			if (null != this.players[i].userName) {
				if (string.compareTo(this.players[i].userName) == 0) {
					this.players[i].reset();
					this.repaint();
					if (3 == i && b) {
						this.resetPlayers();
						UiHelper.connection.pollDelay = 2000L;
					}
					break;
				}
				PlayerInfo previous = this.players[i];
				for (PlayerInfo spectator = this.players[i].nextSpectator; spectator != null; previous = spectator, spectator = spectator.nextSpectator) {
					if (string.compareTo(spectator.userName) == 0) {
						previous.nextSpectator = spectator.nextSpectator;
						break;
					}
				}
			}
		}
		--this.roomCount;
		return true;
	}

	/**
	 * When the name is the local player's, state becomes 2 and focus moves to the first bottom
	 * button; the first seat with that name gets its ready mark.
	 */
	public final synchronized boolean handlePlayerReady(final MessagePacket messagePacket) {
		final String gameName;
		if ((gameName = messagePacket.getString(12, 40)) != null && gameName.compareTo(this.myName) == 0) {
			this.showMessage("等待对方开始游戏......", 0);
			this.buttonPanel.setFocus(this.menuButtons[0]);
			this.gameState = 2;
		}
		for (int i = 0; i < this.players.length; ++i) {
			if (null != this.players[i].userName && this.players[i].userName.equals(gameName)) {
				this.players[i].readyFlag = true;
				break;
			}
		}
		this.repaint();
		return true;
	}

	/**
	 * Maps the server state code to table state: 0 start pending, 1 resume, 2 watching, 3 game
	 * start, 4 start failed, 11 to 13 chat, 15 network error. Every code, known or not, ends with
	 * pollDelay 2000 and the spinner off.
	 */
	public final synchronized boolean handleStateChange(final MessagePacket messagePacket) {
		switch (messagePacket.getInt(12)) {
		case 15: {
			this.showNetworkError();
			break;
		}

		case 1: {
			this.gameState = 1;
			this.allowJoin = true;
			this.allowWatch = true;
			this.showMessage("正在断线续玩...", 0);
			break;
		}

		case 3: {
			this.matchStarted = false;
			if (this.startInfo == null) {
				this.startInfo = new StartInfo();
			}
			// Spectators get the watched seat plus 4, e.g. watching seat 2 passes 6.
			this.startInfo.seat = this.gameSeat;
			if (this.spectating) {
				this.startInfo.seat += 4;
			}
			// The game screen is created once and reused for later games.
			if (null == this.gameScreen) {
				this.gameScreen = new JunqiGameCanvas(this.gameWorld, this);
			}
			this.pendingPacket = messagePacket;
			if (this.gameScreen.startGame(this.startInfo)) {
				this.gameState = 3;
				this.inLobby = false;
				this.gameWorld.display.setCurrent(this.gameScreen);
			} else {
				(new DialogBox()).show("错误", "启动游戏失败。", this);
			}
			this.showMessage("如果长时间没有响应，请按下[重连]按钮重新连接。", 0);
			break;
		}

		case 0: {
			this.gameState = 1;
			this.allowJoin = false;
			this.allowWatch = false;
			this.showMessage("正在启动游戏...", 0);
			break;
		}

		case 2: {
			this.gameState = 1;
			this.allowWatch = true;
			this.spectating = true;
			this.allowJoin = false;
			this.showMessage("正在启动旁观...", 0);
			break;
		}

		case 13: {
			this.chatOpen = false;
			break;
		}

		case 12: {
			this.chatOpen = false;
			break;
		}

		case 11: {
			if (this.gameScreen != null && this.gameScreen.chatScreen != null) {
				this.gameScreen.chatScreen.show();
			}
			this.chatOpen = true;
			break;
		}

		case 4: {
			this.showMessage("如果长时间没有响应，请按下[重连]按钮重新连接。", 0);
			this.allowWatch = false;
			this.allowJoin = false;
			this.gameState = 0;
			(new DialogBox()).notice("提示信息", "启动游戏失败，请按下［匹配］按钮重新匹配游戏。");
			break;
		}
		}
		UiHelper.connection.pollDelay = 2000L;
		this.spinnerActive = false;
		return true;
	}

	/**
	 * Builds "name:text" from two offset and length pairs that must point past the 20-byte header;
	 * a missing part is left out. The line reaches the chat only once a game screen with a chat
	 * screen exists.
	 */
	private final boolean handleChat(final MessagePacket messagePacket) {
		String s = "";
		final short nameOffset = messagePacket.getShort(12);
		final short nameLength;
		if ((nameLength = messagePacket.getShort(14)) > 0 && nameOffset >= 20) {
			s = messagePacket.getString(nameOffset, nameLength) + ":";
		}
		final short offset = messagePacket.getShort(16);
		final short length;
		if ((length = messagePacket.getShort(18)) > 0 && offset >= 20) {
			s += messagePacket.getString(offset, length);
		}
		if (this.gameScreen != null && this.gameScreen.chatScreen != null) {
			this.gameScreen.onChatAction(1);
			this.gameScreen.chatScreen.append(s + "\n");
		}
		return true;
	}

	public final boolean sendChatSetting(final boolean b) {
		final MessagePacket messagePacket;
		(messagePacket = new MessagePacket(20)).setInt(0, 50331669);
		messagePacket.setInt(4, 12);
		messagePacket.setInt(8, 1);
		messagePacket.setInt(12, b ? 1 : 0);
		return UiHelper.connection.send(messagePacket, -1);
	}

	/**
	 * Echoes the line into the chat only after the send succeeded; needs gameScreen and its
	 * chatScreen.
	 */
	public final boolean sendChatAndLog(final String s) {
		boolean b;
		if (b = this.sendChat(s)) {
			this.gameScreen.chatScreen.append(UiHelper.session.getFallbackName() + ":" + s + "\n");
		}
		return b;
	}

	/**
	 * Size is 20 header bytes plus the encoded text plus 2, e.g. 6 text bytes give 28 and a length
	 * field of 20; the text offset and length go at 16 and 18.
	 */
	public final boolean sendChat(final String s) {
		final byte[] unicodeBytes = UiHelper.toUnicodeBytes(s);
		final int n = 20 + unicodeBytes.length + 2;
		final MessagePacket messagePacket;
		(messagePacket = new MessagePacket(n)).setInt(0, -2097151968);
		messagePacket.setInt(4, n - 8);
		messagePacket.setInt(8, 1);
		messagePacket.setShort(16, (short) 20);
		messagePacket.setShort(18, (short) unicodeBytes.length);
		messagePacket.setBytes(20, unicodeBytes, unicodeBytes.length);
		return UiHelper.connection.send(messagePacket, -1);
	}

	/**
	 * Returns from a finished game to the table. If no new match reply has arrived since the game
	 * started (matchStarted false), table state is cleared and a waiting message shown; otherwise
	 * the newer seats stay and only the start button is refreshed. Needs gameScreen to exist.
	 */
	public final void resetMatch() {
		if (!this.matchStarted) {
			this.tableNo = -1;
			this.roomCount = -1;
			this.gameSeat = -1;
			this.allowJoin = false;
			this.allowWatch = false;
			this.spectating = false;
			this.roomName = null;
			this.resetPlayers();
		}
		if (UiHelper.connection != null) {
			UiHelper.connection.cancel();
			UiHelper.connection.pollDelay = 2000L;
		}
		if (this.gameScreen.chatScreen != null) {
			this.gameScreen.chatScreen.clear();
			this.chatOpen = false;
		}
		if (!this.matchStarted) {
			this.showMessage("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。", 0);
		} else {
			this.setStartEnabled(!this.allowJoin && !this.allowWatch && !UiHelper.session.autoReady);
		}
		this.gameState = 0;
		this.inLobby = true;
		this.gameWorld.display.setCurrent(this);
	}

	/**
	 * One criterion goes into the flag int at 8: a name sets 0x4 with its bytes at 20, a score
	 * other than -1 sets 0x8 with the score at 12, else 0x1 for random; a name wins over a score.
	 * Watching adds 268435456.
	 */
	public final boolean sendMatchRequest(final int n, final String s, final boolean b) {
		int n2 = 0;
		final MessagePacket messagePacket;
		(messagePacket = new MessagePacket(60)).setInt(0, 50331664);
		messagePacket.setInt(4, 52);
		if (s != null) {
			n2 |= 0x4;
			final byte[] unicodeBytes = UiHelper.toUnicodeBytes(s);
			messagePacket.setBytes(20, unicodeBytes, unicodeBytes.length);
		} else if (n != -1) {
			n2 |= 0x8;
			messagePacket.setInt(12, n);
		} else {
			n2 |= 0x1;
		}
		messagePacket.setInt(8, n2 | (b ? 268435456 : 0));
		messagePacket.setInt(16, 0);
		boolean b2;
		if (b2 = UiHelper.connection.send(messagePacket, -1)) {
			this.showMessage("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。", 0);
			this.resetPlayers();
		}
		UiHelper.connection.pollDelay = 2000L;
		return b2;
	}

	/**
	 * Records in autoPlay whether a game was running, closes the connection and clears the table.
	 * A paused main screen is resumed instead of reconnecting, and returnedToLobby tells which
	 * path ran. Always returns true, whatever the new connection attempt does.
	 */
	public final boolean reconnect(final boolean b) {
		this.autoPlay = this.gameState == 3;
		if (UiHelper.connection != null) {
			UiHelper.connection.close(true);
			UiHelper.connection = null;
		}
		this.stopMatching(false);
		this.repaint();
		if (!UiHelper.world.mainScreen.paused) {
			this.returnedToLobby = false;
			this.connectAndEnter(this.online);
		} else {
			this.returnedToLobby = true;
			UiHelper.world.mainScreen.resume();
		}
		return true;
	}

	/** 重连成功：不再等待断线前的那一步，等服务器续玩。 */
	public final void skipTurn() {
		this.autoPlay = false;
		this.showMessage("正在断线续玩...", 0);
	}

	/**
	 * b also cancels the connection's pending request.
	 */
	public final void stopMatching(final boolean b) {
		this.resetState();
		if (b && UiHelper.connection != null) {
			UiHelper.connection.cancel();
		}
		if (UiHelper.connection != null) {
			UiHelper.connection.pollDelay = 2000L;
		}
	}

	public final void resetState() {
		this.gameState = 0;
		this.allowWatch = false;
		this.spectating = false;
		this.chatOpen = false;
		this.resetPlayers();
	}

	/**
	 * Only state 0 sends ready; in any other state false is returned and callers leave the start
	 * button as it is.
	 */
	public final boolean sendStartRequest() {
		boolean b = false;
		if (this.gameState == 0) {
			b = this.sendReadyState(true);
		}
		UiHelper.connection.pollDelay = 2000L;
		return b;
	}

	public final boolean sendReadyState(final boolean b) {
		final MessagePacket messagePacket;
		if (null == (messagePacket = new MessagePacket(12))) {
			return false;
		}
		messagePacket.setInt(0, 50331667);
		messagePacket.setInt(4, 4);
		messagePacket.setInt(8, b ? 1 : 0);
		return UiHelper.connection.send(messagePacket, -1);
	}

	/**
	 * Timers stop before the close, and the static is cleared so every other caller sees no
	 * connection.
	 */
	public final void disconnect() {
		this.gameState = 0;
		if (UiHelper.connection != null) {
			UiHelper.connection.stopTimers();
			UiHelper.connection.close(true);
		}
		UiHelper.connection = null;
	}

	/**
	 * Restarts the animation when the canvas is shown; startAnimation ignores a second start.
	 */
	public final void showNotify() {
		this.startAnimation();
	}

	/**
	 * Clearing animating ends the animation loop after at most one 200 ms sleep; open options
	 * screens close without committing.
	 */
	public final void hideNotify() {
		this.animating = false;
		this.spinnerActive = false;
		this.inOptionsScreen = false;
		this.inSoundScreen = false;
	}

	/**
	 * Marks the canvas destroyed first so packets arriving meanwhile are dropped, then releases
	 * seats, buttons and images, static marks included.
	 */
	public final void releaseResources() {
		this.destroyed = true;
		this.gameScreen = null;
		if (this.players != null) {
			for (int i = 0; i < this.players.length; ++i) {
				this.players[i] = null;
			}
		}
		this.animating = false;
		this.spinnerActive = false;
		if (this.menuScreen != null) {
			if (this.startButtons != null) {
				for (int j = 0; j < this.startButtons.length; ++j) {
					this.startButtons[j] = null;
				}
			}
			if (this.menuButtons != null) {
				for (int k = 0; k < this.menuButtons.length; ++k) {
					this.menuButtons[k] = null;
				}
			}
			this.buttonPanel = null;
			this.menuScreen = null;
		}
		this.chatBubble = null;
		this.chatBubbleInner = null;
		this.frameTopImage = null;
		this.frameBottomImage = null;
		this.avatarImage = null;
		this.logoImage = null;
		if (this.buttonFrames != null) {
			for (int l = 0; l < this.buttonFrames.length; ++l) {
				this.buttonFrames[l] = null;
			}
		}
		if (this.startFrames != null) {
			for (int n = 0; n < this.startFrames.length; ++n) {
				this.startFrames[n] = null;
			}
		}
		RoomCanvas.readyMark = null;
		RoomCanvas.flagMark = null;
	}

	/**
	 * The animating flag prevents a second loop thread; it is set before the thread starts so the
	 * loop sees it true.
	 */
	private final void startAnimation() {
		if (this.animating) {
			return;
		}
		this.animating = true;
		(new WorkerThread(this, 2, null)).start();
	}

	/**
	 * Mode 0 replaces the title line, any other mode the hint line; the next animation step
	 * recomputes the scroll for the new width.
	 */
	private final void showMessage(final String s, final int n) {
		if (n == 0) {
			if (this.titleText.length() > 0) {
				this.titleText.delete(0, this.titleText.length());
			}
			this.titleText.append(s);
		} else {
			if (this.hintText.length() > 0) {
				this.hintText.delete(0, this.hintText.length());
			}
			this.hintText.append(s);
		}
	}

	/**
	 * true opens the matching options with 8 rows, or 7 online, where the named-user row is
	 * dropped and mode forced to random; false opens the two-row sound screen with soundMode
	 * rebuilt from the current settings. Rows start at y 32, one rowHeight apart.
	 */
	private final void showOptions(final boolean inOptionsScreen) {
		if (!this.isSingleSeat()) {
			this.optionCount = (byte) (inOptionsScreen ? 8 : 2);
		} else {
			this.optionCount = (byte) (inOptionsScreen ? 7 : 2);
		}
		if (this.online) {
			this.optionCount = ((this.optionCount == 8) ? 7 : this.optionCount);
			this.matchMode = 0;
		}
		this.pageCount = 1;
		this.currentPage = 1;
		this.optionRows = null;
		this.optionRows = new int[this.optionCount];
		this.optionRows[0] = 32;
		for (byte b = 1; b < this.optionCount; ++b) {
			this.optionRows[b] = this.optionRows[b - 1] + ScreenUtil.rowHeight;
		}
		this.inOptionsScreen = inOptionsScreen;
		this.inSoundScreen = !inOptionsScreen;
		if (!inOptionsScreen) {
			this.soundMode = (byte) ((UiHelper.session.autoReady && GameState.soundEnabled) ? 3 : (GameState.soundEnabled ? 1 : (UiHelper.session.autoReady ? 2 : 0)));
		} else {
			this.awaitingMatchSetup = true;
		}
		this.menuCursor = 0;
		if (inOptionsScreen) {
			// rows that do not fit move to a further page, encoded as row + page * 1000
			if (this.optionRows[this.optionCount - 1] + ScreenUtil.rowHeight > 208 - ScreenUtil.rowHeight) {
				for (int n = 1; n < this.optionCount; ++n) {
					int n2 = this.optionRows[n];
					if (n2 > 1000) {
						n2 %= 1000;
					}
					if (n2 > 208 - ScreenUtil.rowHeight - ScreenUtil.rowHeight) {
						++this.pageCount;
						this.optionRows[n] = this.optionRows[0] + this.pageCount * 1000;
						if (n < this.optionCount) {
							for (int i = n + 1; i < this.optionCount; ++i) {
								this.optionRows[i] = this.optionRows[i - 1] + ScreenUtil.rowHeight;
							}
						}
					}
				}
			}
			// The cursor starts at 1 because row 0 is a heading.
			this.menuCursor = 1;
		}
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Uses the roomSeed stored by handleServerStatus.
	 */
	private final void sendRoomJoin() {
		final MessagePacket messagePacket;
		(messagePacket = new MessagePacket(32)).setInt(0, 50331707);
		messagePacket.setInt(4, 24);
		messagePacket.setInt(8, UiHelper.session.roomSeed);
		messagePacket.setInt(12, 2030032);
		messagePacket.setInt(16, 682);
		messagePacket.setShort(20, (short) 1001);
		messagePacket.setShort(22, (short) 2);
		messagePacket.setInt(24, 10004);
		messagePacket.setShort(28, (short) 0);
		UiHelper.connection.send(messagePacket, -1);
	}

	/**
	 * Status 0 marks the world disconnected and anything below 2 reads nothing more. Both the name
	 * and the info range must lie inside the packet or the room data is cleared; a name under 10
	 * bytes also clears the seed and marks disconnected, and the room list is reloaded in that
	 * case as well.
	 */
	private final void handleServerStatus(final MessagePacket messagePacket) {
		UiHelper.world.connected = (messagePacket.getInt(8) != 0);
		if (messagePacket.getInt(8) < 2) {
			return;
		}
		UiHelper.session.roomSeed = messagePacket.getInt(12);
		final short nameLength = messagePacket.getShort(18);
		if (!isWithinData(messagePacket, messagePacket.getShort(16), nameLength)
				|| !isWithinData(messagePacket, messagePacket.getShort(20), messagePacket.getShort(22))) {
			UiHelper.session.roomSeed = 0;
			UiHelper.session.roomNameBytes = null;
			UiHelper.world.connected = false;
			return;
		}
		UiHelper.session.roomNameBytes = new byte[nameLength];
		System.arraycopy(messagePacket.data, messagePacket.getShort(16), UiHelper.session.roomNameBytes, 0, nameLength);
		final short infoLength = messagePacket.getShort(22);
		UiHelper.session.roomInfoBytes = new byte[infoLength];
		System.arraycopy(messagePacket.data, messagePacket.getShort(20), UiHelper.session.roomInfoBytes, 0, infoLength);
		if (UiHelper.session.roomNameBytes.length < 10) {
			UiHelper.session.roomSeed = 0;
			UiHelper.session.roomNameBytes = null;
			UiHelper.world.connected = false;
		}
		UiHelper.session.reloadRoomList();
	}

	/**
	 * Negative offsets or lengths, a null data array and ranges past the end all fail.
	 */
	private static boolean isWithinData(final MessagePacket messagePacket, final int offset, final int length) {
		return offset >= 0 && length >= 0 && messagePacket.data != null && offset + length <= messagePacket.data.length;
	}
}
