/*
 * Runs a startup screen as a state machine driven by ticks. Each call to update advances one step
 * and tells the caller which screen comes next, while paint draws whatever the current state
 * shows. Images load one per tick, two splash images then show for about four seconds, and a
 * yes/no sound prompt waits for a key. update returns 0 while running, 1 or 2 for the sound
 * choice, and 3 once finished, when the images are released. Width, height and font are static, so
 * each new instance overwrites them for all.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SoundPromptScreen {

	public static int screenWidth;
	public static int screenHeight;

	/** 当前的逻辑状态索引 */
	private int state;
	/**
	 * Milliseconds of splash shown, grown by 30 per update call in state 4; paint divides it by
	 * 2000 to pick which splash image to draw.
	 */
	private int elapsed;

	private static Font font;

	private static boolean adEnabled = false;

	private String[] imagePaths = {
			"/standard/sp.png",
			"/standard/cp.png"
	};
	private Image[] images;
	/**
	 * Maps the display slot (elapsed / 2000) to an entry of images.
	 */
	private int[] imageIndexes = { 0, 1 };
	private int imageIndex;
	
	private SoundPromptScreen(int width, int height, boolean fix) {
		screenWidth = width;
		screenHeight = height;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		state = 0;
	}
	
	public SoundPromptScreen(int width, int height) {
		this(width, height, true);
	}
	
	private void paintBackground(Graphics g) {
		g.setFont(font);
		// Orange only while the first splash image shows, that is while elapsed is below 2000.
		if (state == 4 && elapsed / 2000 < 1) {
			g.setColor(0xff9300);
		} else {
			g.setColor(0xffffff);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * 启动画面的状态机</br>
	 * 0: 创建图片数组</br>
	 * 1: 逐张加载图片，加载完转入[state = 4]</br>
	 * 4: 显示启动图片，超过4秒后转入[state = 2]</br>
	 * 2: 询问是否开启声音，按键后转入[state = 5]</br>
	 * 5: 退出，释放图片</br>
	 * 此状态机通过返回值通知外部需要转入的下一个屏幕的类型</br>
	 */
	public final int update(int key) {
		int result = advanceState(key);
		// Result 3 comes only from state 5, one tick after the sound choice was returned, so the
		// images are dropped only once the screen is done.
		if (result == 3) {
			int imgLen = images.length;
			for (int i = 0; i < imgLen; ++i) {
				images[i] = null;
			}
			images = null;
			imagePaths = null;
		}
		return result;
	}

	private int advanceState(int pressedKey) {
		int exitState = 0;
		switch (state) {
		case 0:
			int imgLen = imagePaths.length;
			images = new Image[imgLen];
			imageIndex = 0;
			state = 1;
			elapsed = 0;
			break;
		case 1:
			int imgCount = images.length;
			// One image per tick spreads loading over several frames. A failed load is printed,
			// its slot stays null and the index still advances, so state 4 is reached either way.
			if (imageIndex < imgCount) {
				try {
					images[imageIndex] = Image.createImage(imagePaths[imageIndex]);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				++imageIndex;
			} else {
				state = 4;
			}
			break;
		case 2:
			// Bit 0x40 or 0x10 returns 1 and bit 0x80 returns 2; if both kinds are set the first
			// test wins, and with neither the prompt keeps waiting.
			if ((pressedKey & 0x40) != 0 || (pressedKey & 0x10) != 0) {
				exitState = 1;
				// 确定播放声音
				state = 5;
				return exitState;
			} else if ((pressedKey & 0x80) != 0) {
				exitState = 2;
				// 确定不播放声音
				state = 5;
				return exitState;
			}
			break;
		case 4:
			elapsed += 30;
			// elapsed runs 30, 60, ..., 3990, 4020; at 4020 the prompt starts, so paint never sees
			// 4000 or more and its image slot stays 0 or 1.
			if (elapsed > 4000) {
				state = 2;
			}
			break;
		case 5:
			exitState = 3;
			break;
		default:
			break;
		}
		return exitState;
	}

	public final void paint(Graphics g) {
		paintBackground(g);
		switch (state) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			g.setColor(0x000000);
			g.drawString("开启声音?", screenWidth / 2, screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
			drawSoundIcon(g, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.drawString("是", 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case 4:
			int imageIndex = elapsed / 2000;
			g.drawImage(images[imageIndexes[imageIndex]], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
		default:
			break;
		}
	}

	/**
	 * Always returns 0, whatever was chosen.
	 */
	public static int getExitChoice() {
		return 0;
	}

	public static void openAdPage(MIDlet midlet) {
		// Does nothing unless enableAd was called first; any exception from the platform request
		// is printed and not rethrown.
		if (adEnabled) {
			try {
				midlet.platformRequest("http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=Nokia&series=N73");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void enableAd() {
		adEnabled = true;
	}

	/**
	 * 画出开启声音的图标</br>
	 */
	private static void drawSoundIcon(Graphics g, int screenWidth, int screenHeight) {
		// The 64-pixel icon is centred horizontally with its top 48 above the centre; for 240x320
		// this gives left 88, top 112, spanning y 112 to 176, just above the prompt text at y 180.
		int left = (screenWidth >> 1) - 32;
		int top = (screenHeight >> 1) - 48;
		int outer = 64;
		int inner = 60;
		int offset = 2;
		g.setColor(0x505050);
		// Gray frame one pixel outside the white square, then the coloured face inset two pixels
		// inside it.
		g.fillRoundRect(left - 1, top - 1, outer + offset, outer + offset, 16, 16);
		g.setColor(0xffffff);
		g.fillRoundRect(left, top, outer, outer, 16, 16);
		g.setColor(0x58b4);
		g.fillRoundRect(left + offset, top + offset, inner, inner, 16, 16);

		int shadowOffset = 2;
		g.setColor(0x505050);
		int width = 4;
		int length = 26;
		g.fillArc(left + 12, top + 36 + shadowOffset, 16, 16, 0, 360);
		g.fillArc(left + 36, top + 32 + shadowOffset, 16, 16, 0, 360);
		// Each line runs from a note head's centre to its right edge.
		g.drawLine(left + 12 + 8, top + 36 + 8 + shadowOffset, left + 12 + 16, top + 36 + 8 + shadowOffset);
		g.drawLine(left + 36 + 8, top + 32 + 8 + shadowOffset, left + 36 + 16, top + 32 + 8 + shadowOffset);
		g.fillRect(left + 24, top + 12 + shadowOffset, width, length + 8);
		g.fillRect(left + 24, top + 12 + shadowOffset, 24, width);
		g.fillRect(left + 48, top + 12 + shadowOffset, width, length);

		// 阴影向下偏移，前景向左偏移
		g.setColor(0xffffff);
		// The gray copy above was drawn shadowOffset lower. The white copy is drawn shadowOffset
		// further left, so the gray shows as a shadow.
		left -= shadowOffset;
		g.fillArc(left + 12, top + 36, 16, 16, 0, 360);
		g.fillArc(left + 36, top + 32, 16, 16, 0, 360);
		g.fillRect(left + 24, top + 12, width, length + 8);
		g.fillRect(left + 24, top + 12, 24, width);
		g.fillRect(left + 48, top + 12, width, length);
	}
}
