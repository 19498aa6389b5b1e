/*
 * Sells in-game items through paid text messages: it shows a confirmation or status screen, sends
 * each message over the Wireless Messaging API, and persists progress in a record store. init must
 * run first: it loads the item table, then the routing records matching the lookup key, then the
 * saved send counts and the total spent. setPendingSlot picks an item and shows its confirmation.
 * Once state becomes STATE_DONE, the next paint starts a thread whose sendSms moves state to ready
 * for the next message, to sent-ok, or to failed. The state field is shared by the painting thread
 * and the sending thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPaymentScreen implements Runnable {
    private String lookupKey; // 手机型号
    private byte[] prices; // 价格表,单位:元
    /**
     * Code of each item; findCodeIndex uses it to find the routing entry in codes that supplies
     * the number, text and fee.
     */
    private byte[] itemCodes; // 计费点代码表
    /**
     * Messages already sent for each item in its current purchase; reset to 0 when the purchase
     * completes, and stored as one digit per item.
     */
    private byte[] sentCounts; // 计费点消息已发送次数
    private String[] phoneNumbers; // 电话号码表
    private String[] messageTexts; // 计费信息表
    private byte[] unitFees; // 单条计费信息的费用
    private byte[] codes; // 计费点代码表
    /**
     * Number of routing entries filled by loadRouting, at most the capacity read from the file.
     */
    private int loadedCount = 0; // 已装载的计费点数目
    private String serviceNumber; // 客服电话
    private boolean showService; // 是否显示客服电话
    /**
     * State values; paint switches on the same numbers as literals, plus 100 while a message is
     * being sent.
     */
    public int STATE_IDLE = 0;
    public int STATE_READY = 1; // 计费准备
    public int STATE_DONE = 2; // 开始发送
    public int STATE_FAILED = 3; // 发送失败
    public int STATE_SENT_OK = 4; // 计费完成
    public int STATE_OVER_LIMIT = 5; // 超过上限
    public int state = STATE_IDLE; // 状态机
    public static int ALIGN_LEFT = 0;
    public static int ALIGN_RIGHT = 1;
    public int okAlign = ALIGN_LEFT;
    /**
     * Item being bought, -1 until setPendingSlot chooses one; paint and sendSms index arrays with
     * it.
     */
    public int currentIndex = -1;
    public int accumulatedCost = 0; // 已消费的金额
    /**
     * A value of 0 turns free mode off; see isFreeLimitReached.
     */
    private int freeLimit = 0; // 免费限额
    private int width;
    private int height;
    public int pendingSlot = -1;
    private int textColor = 0x000000;
    private String code = "001";
    private MIDlet midlet;
    private String[] itemNames; // 计费点描述表

    public void setTextColor(int c) {
        textColor = c;
    }

    public void paint(Graphics g) {
        switch (state) {
        // Ready: asks the player to confirm the next message or, past the free limit, offers the
        // item without sending.
        case 1: // 计费准备
            g.setClip(0, 0, width, height);
            if (isFreeLimitReached()) {
                drawWrappedText(g, "您已经付满" + freeLimit + "元的付费上限，可以免费购买此功能，点击'确定'继续。",
                        width - 20, 10, 10, 25, textColor);
            } else {
                drawWrappedText(g, "共需发送" + getSmsCount(currentIndex) + "条短信，信息费"
                        + getFee(currentIndex) + "元/条(不含通信费)。\n已成功发送" + sentCounts[currentIndex]
                        + "条，\n将要发送第" + (sentCounts[currentIndex] + 1) + "条,点击'确定'继续。", width - 20, 10,
                        10, 25, textColor);
            }
            // ALIGN_LEFT puts the confirm label in the left corner and back in the right; any
            // other value swaps them.
            if (okAlign == ALIGN_LEFT) {
                g.drawString("返回", width - 25, height - 25, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定", 25, height - 25, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("返回", 25, height - 25, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定", width - 25, height - 25, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 100: // 发送中
            g.setClip(0, 0, width, height);
            drawWrappedText(g, "发送中...", width - 20, 10, 10, 25, textColor);
            break;
        case 4: // 计费完成
            g.setClip(0, 0, width, height);
            if (isFreeLimitReached()) {
                drawWrappedText(g, "请保存游戏,以保证购买项目生效,请返回游戏!", width - 20, 10, 10, 25, textColor);
            } else {
                drawWrappedText(g, "信息发送成功!请保存游戏,以保证购买项目生效", width - 20, 10, 10, 25, textColor);
            }
            break;
        case 3: // 出错
            // Failed: sentCounts was not increased, so the message number shown is the one that
            // failed.
            g.setClip(0, 0, width, height);
            drawWrappedText(g, "发送第" + (sentCounts[currentIndex] + 1) + "条信息失败,需要重新发送么?", width - 20, 10,
                    10, 25, textColor);
            if (okAlign == ALIGN_LEFT) {
                g.drawString("返回", width - 25, height - 25, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定", 25, height - 25, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("返回", 25, height - 25, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定", width - 25, height - 25, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 2: // 开始发送
            // The send thread is started from paint, and the state changes to 100 first so later
            // repaints do not start another thread and the thread's result is not overwritten.
            state = 100;
            new Thread(this).start();
            break;
        case 5: // 超过限额
            g.setClip(0, 0, width, height);
            if (isFreeLimitReached()) {
                drawWrappedText(g, "请保存游戏,以保证购买项目生效,请返回游戏!", width - 20, 10, 10, 25, textColor);
            } else {
                drawWrappedText(g, "信息发送成功!请保存游戏,以保证购买项目生效,请返回游戏!", width - 20, 10, 10, 25, textColor);
            }
            if (okAlign == ALIGN_LEFT) {
                g.drawString("确定", 25, height - 25, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("确定", width - 25, height - 25, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs on the thread started by paint. If no routing entry has the item's code, index is -1
     * and the lookup throws here, leaving state at 100.
     */
    public void run() {
        // 发送信息
        state = 100; // 发送中
        int index = findCodeIndex(itemCodes[currentIndex]);
        sendSms(messageTexts[index], phoneNumbers[index]);
    }

    // 重新发送
    public void resumeSending() {
        // Moving from failed to STATE_DONE makes the next paint start a new sending thread for the
        // same message.
        if (state == STATE_FAILED) {
            state = STATE_DONE;
        }
    }

    // 结束发送
    public void cancelSending() {
        // Returning to idle makes paint draw nothing; the item's partial count is kept.
        if (state == STATE_FAILED) {
            state = STATE_IDLE;
        }
    }

    // 初始化
    public void init(MIDlet midlet, String code, String name, String smc, String smcf, String service, boolean showService,
            int free_limit, int okAlign, int width, int height) {
        this.width = width;
        this.height = height;
        this.lookupKey = name;
        this.loadedCount = 0;
        this.freeLimit = free_limit;
        this.okAlign = okAlign;
        this.midlet = midlet;
        this.code = code;
        setServiceNumber(service);
        setShowService(showService);
        // Order matters: loadRouting matches against the lookupKey set above, and loadPaymentDb
        // sizes its records from the itemCodes that loadItems fills.
        loadItems(smc);
        loadRouting(smcf);
        loadPaymentDb();
    }

    // 检查是否已经达到免费限额
    public boolean isFreeLimitReached() {
        // Example: freeLimit 10 with 12 spent gives true; freeLimit 0 never does.
        return accumulatedCost >= freeLimit && freeLimit != 0;
    }

    // 加载计费记录
    public void loadItems(String smc) {
        try {
            InputStream is = new Object().getClass().getResourceAsStream("/" + smc);
            // Format: one count byte, then for each item a length-prefixed UTF-8 name, a price
            // byte and a code byte. The count is read as a signed byte, so a value above 127 turns
            // negative and the array creation throws, which is logged below.
            int itemCount = (byte) is.read(); // 计费项数目
            itemNames = new String[itemCount]; // 计费名称
            prices = new byte[itemCount]; // 计费点价格
            itemCodes = new byte[itemCount]; // 计费点代码
            sentCounts = new byte[itemCount]; // 信息已发送次数
            // 读入计费名称,价格和代码
            for (int i = 0; i < itemCount; i++) {
                itemNames[i] = readUtf8String(is);
                prices[i] = (byte) is.read();
                itemCodes[i] = (byte) is.read();
                sentCounts[i] = 0;
            }
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("LoadSMC Err: " + e.toString());
        }
    }

    // 加载计费信息
    public void loadRouting(String smcf) {
        short count; // 计费信息总数
        boolean found = false; // 是否找到型号
        byte[] b = new byte[2];
        int i;
        try {
            Object o = new Object();
            // File: a two-byte little-endian record count, a capacity byte that sizes the arrays,
            // then records of key, code byte, phone number, text and fee byte, with the strings
            // length-prefixed.
            InputStream is = o.getClass().getResourceAsStream("/" + smcf);
            b[0] = (byte) is.read(); // 首先读入两字节的记录数目
            b[1] = (byte) is.read();
            // Example: bytes 0x05, 0x00 give 5 records.
            count = (short) ((b[1] << 8) | (b[0] & 0x00ff));
            int dataNum = (byte) is.read(); // 计费信息数目
            phoneNumbers = new String[dataNum]; // 电话号码
            messageTexts = new String[dataNum]; // 计费信息
            unitFees = new byte[dataNum]; // 单条费用
            codes = new byte[dataNum]; // 计费码
            // 搜索型号对应的计费记录
            for (i = 0; i < count; i++) {
                String s = readUtf8String(is);
                // Keys match ignoring case. Each match fills the next free entry, and the loop
                // stops once every entry is filled.
                if (s.toLowerCase().equals(lookupKey.toLowerCase())) {
                    found = true;
                    codes[loadedCount] = (byte) is.read();
                    phoneNumbers[loadedCount] = readUtf8String(is);
                    messageTexts[loadedCount] = readUtf8String(is);
                    unitFees[loadedCount] = (byte) is.read();
                    loadedCount++;
                    if (loadedCount >= codes.length)
                        break;
                } else {
                    // 跳过此记录
                    is.read();
                    // Every field of a non-matching record must still be read so the stream stays
                    // at the start of the next record.
                    readUtf8String(is);
                    readUtf8String(is);
                    is.read();
                }
            }
            is.close();
            is = null;
            // 如果没有找到,载入默认记录
            if (found == false) {
                // No match: the file is searched again from the start with a fixed default key;
                // loadedCount is still 0 here because nothing matched.
                lookupKey = "N7610";
                is = o.getClass().getResourceAsStream("/" + smcf);
                b[0] = (byte) is.read(); // 首先读入两字节的记录数目
                b[1] = (byte) is.read();
                count = (short) ((b[1] << 8) | (b[0] & 0x00ff));
                dataNum = (byte) is.read(); // 计费信息数目
                // 搜索型号对应的计费记录
                for (i = 0; i < count; i++) {
                    String s = readUtf8String(is);
                    if (s.toLowerCase().equals(lookupKey.toLowerCase())) {
                        codes[loadedCount] = (byte) is.read();
                        phoneNumbers[loadedCount] = readUtf8String(is);
                        messageTexts[loadedCount] = readUtf8String(is);
                        unitFees[loadedCount] = (byte) is.read();
                        loadedCount++;
                        if (loadedCount >= codes.length)
                            break;
                    } else {
                        // 跳过此记录
                        is.read();
                        readUtf8String(is);
                        readUtf8String(is);
                        is.read();
                    }
                }
                is.close();
                is = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    public int getItemCount() {
        return prices.length;
    }

    public void setServiceNumber(String s) {
        serviceNumber = s;
    }

    public void setShowService(boolean flag) {
        showService = flag;
    }

    /**
     * Selecting an item moves to STATE_READY so paint shows the confirmation for its next message.
     */
    public void setPendingSlot(int index, int slot) {
        currentIndex = index;
        state = STATE_READY;
        pendingSlot = slot;
    }

    //发送短信
    private void sendSms(String content, String dst) {
        MessageConnection smsConn = null;
        try {
            // Past the free limit, no message is sent: the counter is reset and the purchase
            // completes at once.
            if (isFreeLimitReached()) { // 已经达到免费限额
                sentCounts[currentIndex] = 0; // 重发初始化
                state = STATE_SENT_OK;
            } else {
                String addr = "sms://" + dst;
                smsConn = (MessageConnection) Connector.open(addr);
                TextMessage txtMessage = (TextMessage) smsConn
                        .newMessage(MessageConnection.TEXT_MESSAGE);
                txtMessage.setAddress(addr);
                txtMessage.setPayloadText(content);
                smsConn.send(txtMessage);
                // 发送成功,则更新计费
                sentCounts[currentIndex] += 1;
                accumulatedCost += getFee(currentIndex);
                if (sentCounts[currentIndex] >= getSmsCount(currentIndex)) {
                    sentCounts[currentIndex] = 0; // 重发初始化
                    state = STATE_SENT_OK;
                } else {
                    state = STATE_READY; // 将要发送下条
                }
                // Saving after every message keeps partial progress across restarts.
                savePaymentDb();
            }
        } catch (SecurityException nex) {
            int a = 0;
            // A SecurityException, such as a refused send permission, marks the send failed just
            // like an I/O error.
            state = STATE_FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            state = STATE_FAILED;
        } finally {
            try {
                if (smsConn != null)
                    smsConn.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Example: fee 2 and price 6 read as 2 yuan per message, 3 messages, 6 yuan in total.
     */
    public String describeItem(int i) {
        String s = itemNames[i] + ",信息费" + getFee(i) + "元/条(共发送"
                + getSmsCount(i) + "条短信,合计" + getPrice(i) + "元),不含通信费。";
       if (showService)
            s += "\n客服电话:" + serviceNumber;
        return s;
    }

    public String getItemName(int i) {
        String s = itemNames[i];
        if (showService)
            s += "\n客服电话:" + serviceNumber;
        return s;
    }

    public int getSmsCount(int index) {
        // Integer division: price 5 and fee 2 give 2 messages; a fee of 0 throws
        // ArithmeticException.
        return getPrice(index) / getFee(index);
    }

    public int getPrice(int i) {
        return prices[i];
    }

    public int getFee(int index) {
        // The fee comes from the routing entry whose code equals the item's code, not from the
        // item table.
        int i = findCodeIndex(itemCodes[index]);
        return unitFees[i];
    }

    private int findCodeIndex(int code) {
        // Returns the first entry with that code, or -1 when no entry has it.
        int index = -1;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                index = i;
                break;
            }
        }
        return index;
    }

    private String readUtf8String(InputStream is) {
        String s = null;
        try {
            byte[] b = new byte[2];
            // The length is two little-endian bytes, followed by that many UTF-8 bytes; on failure
            // the error is logged and null is returned.
            is.read(b); // 两字节的utf-8 String长度
            short length = 0;
            length = (short) (((short) (b[1] & 0x00ff) << 8) | (short) (b[0] & 0x00ff));
            byte[] bu = new byte[length];
            is.read(bu, 0, bu.length);
            s = new String(bu, "UTF-8");
        } catch (Exception e) {
            System.out.println("GetUTF8String Err: " + e.toString());
        }
        return s;
    }

    // 加载计费数据库,不存在则创建
    private final void loadPaymentDb() {
        try {
            RecordStore rs = null;
            // Opening with create set to true makes the store on first run. A new store has no
            // records, so it gets its two records, which take IDs 1 and 2.
            rs = RecordStore.openRecordStore("PaymentDB", true);
            String s = new String(); // 创建空的记录
            byte[] b;
            if (rs.getNumRecords() == 0) {
                // 初始化
                System.out.println("init db");
                // Record 1 holds one ASCII digit per item, all '0' at first; record 2 is a single
                // byte holding the total spent, 0 at first.
                for (int i = 0; i < itemCodes.length; i++)
                    s += "0";
                b = s.getBytes();
                byte[] b1 = new byte[1];
                rs.addRecord(b, 0, b.length); // 存储计费
                rs.addRecord(b1, 0, b1.length); // 存储费用
            }
            rs.closeRecordStore();
            rs = RecordStore.openRecordStore("PaymentDB", false);
            b = null;
            b = rs.getRecord(1);
            for (int i = 0; i < itemCodes.length; i++) {
                // The digit '3' becomes count 3.
                sentCounts[i] = (byte) (b[i] - '0');
            }
            b = null;
            b = rs.getRecord(2);
            // The byte is signed, so the total read back lies in -128..127.
            accumulatedCost = b[0];
            System.out.println("累计消费=" + accumulatedCost);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("GetPaymentDB error: " + e.toString());
        }
    }

    // 保存计费数据库
    private final void savePaymentDb() {
        try {
            RecordStore rs = null;
            rs = RecordStore.openRecordStore("PaymentDB", false);
            String s = new String(); // 创建空的记录
            byte[] b;
            if (rs.getNumRecords() > 0) {
                for (int i = 0; i < itemCodes.length; i++)
                    s += sentCounts[i];
                b = s.getBytes();
                rs.setRecord(1, b, 0, b.length); // 存储计费
                b = null;
                byte[] b1 = new byte[1];
                // The total is cast to a byte, matching the single byte that loadPaymentDb reads.
                b1[0] = (byte) accumulatedCost;
                rs.setRecord(2, b1, 0, b1.length); // 存储费用
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("UpdatePaymentDB error: " + e.toString());
        }
    }

    // 测试行长度
    public int measureLineBreak(String s, Font f, int width) {
        // Returns how many characters the next line consumes: the position after a newline if one
        // comes first, the number that fit before the width is exceeded, or 0 when the rest fits.
        // Example: 10-pixel characters and width 25 exceed it on the third, giving 2. A first
        // character wider than the limit also gives 0.
        int wordWidth = 0;
        int lineWidth = 0;
        char c;
        int lineLength = 0;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '\n')
                return i + 1;
            wordWidth = f.charWidth(c);
            lineWidth += wordWidth;
            lineLength++;
            if (lineWidth > width) {
                return lineLength - 1;
            }
        }
        return 0;
    }

    // 绘制limit宽度的文字,返回行数
    public int drawWrappedText(Graphics g, String s, int limit, int x, int y, int lineHeight, int color) {
        // Each pass draws one line and cuts it off s; a 0 from measureLineBreak draws the
        // remainder and ends. Lines are counted even when their y lies at or beyond height and so
        // are not drawn.
        int i = 0;
        int lineNum = 0;
        int offsetY = y;
        g.setColor(color);
        while (true) {
            i = measureLineBreak(s, g.getFont(), limit);
            if (i == 0) {
                if (y >= offsetY && y < height)
                    g.drawString(s, x, y, 0);
                lineNum++;
                break;
            }
            String s1;
            char a = s.charAt(i - 1);
            // A line ending in a newline is drawn without it, but the newline is still consumed
            // below.
            if (a == '\n' && i >= 1) {
                s1 = s.substring(0, i - 1);
            } else {
                s1 = s.substring(0, i);
            }
            if (y >= offsetY && y < height)
                g.drawString(s1, x, y, 0);
            lineNum++;
            s = s.substring(i, s.length());
            y += lineHeight;
        }
        return lineNum;
    }

    // 测试连接
    public boolean testConnection() {
        MessageConnection smsConn = null;
        try {
            smsConn.send(null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
