/*
 * Runs compiled script bytecode as cooperative tasks in a fixed table of slots, each with its own
 * program counter, 30 local ints and a state (0 free, 1 runnable, 2 suspended). loadScript reads
 * the header, the jump tables and the code, and startScript or the add/run methods claim a slot
 * that executeScript then interprets until the script ends, yields, calls another script or issues
 * an extension command. Extension commands go into a separate command table that pollCommands
 * hands to the host, and finishCommand makes the owning script runnable again. The static
 * runningCount, shared by all instances, decides whether run keeps looping, waits or returns; in
 * synchronous mode pollCommands drives run on the caller's thread, otherwise a worker thread is
 * started once and woken by notify.
 */
package app.script;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

//脚本执行器

public class ScriptRunner extends Thread implements Runnable {

	int[] intVars; //全局脚本变量
	int[] scriptOffsets; //各脚本代码起始偏移
	final int MODE_NONE = 0; //null值
	final int MODE_VAR = 1; //GVar值
	final int MODE_ARRAY = 2; //LVar值
	final int MODE_CONST = 3;
	byte[] code; //脚本字节码
	int maxScripts = 255, maxCommands = 255;
	boolean debug = false;

	public void setDebug(boolean debug1) { //调试输出开关
		debug = debug1;
	}

	/**
	 * Per-slot arrays indexed by slot number: scriptState holds 0 (free), 1 (runnable) or 2
	 * (suspended on a command or a called script), and callerSlot holds 300 when no caller waits
	 * on the slot.
	 */
	int[] scriptState, scriptIndex, pc, callerSlot, scriptVars;
	byte[] runMode; //各类数组声明

	final int argBufferSize = 64;
	/**
	 * cmdArgs is the staging buffer that readArgs fills for the current instruction; sendCommand
	 * and executeCommandNow copy it into the chosen command's own 64-byte row of cmdArgBuffers.
	 */
	byte cmdArgs[], cmdArgBuffers[][];
	/**
	 * Per-command-slot arrays; cmdState is 0 (free), 1 (pending) or 3 (cancelled), and
	 * pollCommands ignores state 2.
	 */
	int cmdState[], cmdNumber[], cmdOwner[];
	int cmdArgCount[];
	/**
	 * Byte count of the arguments last read by readArgs, consumed right afterwards by sendCommand
	 * or executeCommandNow.
	 */
	int argCount;
	/**
	 * skipOffsets gives each script's first index into branchOffsets, and skipIndex is each slot's
	 * cursor into that table; cancelling a command jumps the owner to branchOffsets[skipIndex] and
	 * advances the cursor.
	 */
	int skipOffsets[], branchOffsets[], skipIndex[];

	ScriptHost host;
	boolean synchronous = true;
	boolean notStarted = true;
	boolean running = false; //线程标记声明初始化

	String scriptNames[], stringTable[];

	public ScriptRunner(ScriptHost host, boolean synchronous, int max_scripts,
			int max_commands) { //runner构造器 传入脚本数和命令数的最大值。
		maxScripts = max_scripts;
		maxCommands = max_commands;
		scriptState = new int[maxScripts];
		scriptIndex = new int[maxScripts];
		pc = new int[maxScripts];
		callerSlot = new int[maxScripts];
		runMode = new byte[maxScripts];
		// Each slot owns 30 locals at scriptVars[slot * 30 + vidx], so slot 2, local 5 is element
		// 65.
		scriptVars = new int[maxScripts * 30];
		skipIndex = new int[maxScripts];
		cmdArgs = new byte[argBufferSize];

		cmdState = new int[maxCommands];
		cmdNumber = new int[maxCommands];
		cmdOwner = new int[maxCommands];
		cmdArgCount = new int[maxCommands];
		cmdArgBuffers = new byte[maxCommands][argBufferSize];
		this.host = host;
		this.synchronous = synchronous;
		notStarted = true; //以上分配指于runner所属类实例中
	}

	private synchronized void wakeUp() { //脚本runner的线程唤起
		if (!synchronous) {
			// notStarted true means the thread has not been started yet, so start() runs once and
			// later calls only notify the waiting loop.
			if (notStarted) { // 是否启动
				notStarted = false;
				start();
				System.out.println("\u7ebf\u7a0b\u542f\u52a8");
			} else {
				notify();
			}
			if (debug)
				System.out.println("\u5524\u9192\u7ebf\u7a0b");
		}
	}

	public void releaseResources() { //清空所有脚本信息和脚本命令信息
		intVars = null;
		scriptOffsets = null;
		code = null;
		scriptState = null;
		scriptIndex = null;
		pc = null;
		callerSlot = null;
		scriptVars = null;
		runMode = null;
		cmdArgs = null;
		cmdState = null;
		cmdNumber = null;
		cmdOwner = null;
		cmdArgCount = null;
		// Each command row is dropped before the outer array so no row stays referenced.
		int i = 0;
		while (i < maxCommands) {
			if (cmdArgBuffers[i] != null)
				cmdArgBuffers[i] = null;
			i++;
		}
		cmdArgBuffers = null;
		if (stringTable != null) { //清空所有脚本字串
			for (int i1 = 0; i1 < stringTable.length; i1++) {
				if (stringTable[i1] != null)
					stringTable[i1] = null;
			}

			stringTable = null;
		}
		if (scriptNames != null) { //清空所有脚本名称
			for (int j = 0; j < scriptNames.length; j++) {
				if (scriptNames[j] != null)
					scriptNames[j] = null;
			}

			scriptNames = null;
		}
		if (skipOffsets != null)
			skipOffsets = null;
		if (branchOffsets != null)
			branchOffsets = null;
		if (skipIndex != null)
			skipIndex = null;
		System.gc(); //调GC
		System.out.println("\u91ca\u653e\u6240\u6709\u811a\u672c\u8d44\u6e90");
	}

	public synchronized void shutdown() {
		// Clearing running ends the while loop in run the next time it checks the flag.
		running = false;
		if (!synchronous) {
			if (notStarted) {
				releaseResources(); //释放runner脚本资源
			} else {
				// The waiting worker leaves wait(), sees running false, exits its loop and frees
				// the resources itself at the end of run.
				notify(); //唤醒线程，由线程结束时释放资源
			}
		} else {
			releaseResources(); //释放runner脚本资源
		}
	}

	/**
	 * Must be called before scripts run, because run loops only while running is true; it also
	 * zeroes the shared runningCount and lets wakeUp start a thread again.
	 */
	public synchronized void activate() {
		running = true;
		runningCount = 0;
		notStarted = true;
	}

	public void loadNames(String res) throws IOException {
		scriptNames = ScriptFileReader.readStrings(res);
	}

	public void loadStrings(String res) throws IOException {
		stringTable = ScriptFileReader.readStrings(res);
	}

	/**
	 * Indexes the table read by loadStrings and throws if that table was not loaded or idx is out
	 * of range.
	 */
	public String getString(int idx) {
		return stringTable[idx];
	}

	/**
	 * Reads, in order: a signed byte of global count, an int script count, one int start offset
	 * per script, one int per script for the skip table, an int branch count with that many ints,
	 * then an int code length and that many code bytes.
	 */
	public void loadScript(String res) throws IOException { //载入脚本
		InputStream is = getClass().getResourceAsStream(res);
		DataInputStream dis = new DataInputStream(is);
		byte globalCount = dis.readByte();
		if (debug)
			System.out.println("globalvalue:" + globalCount); //全局脚本变量个数
		intVars = new int[globalCount];
		int scriptCount = dis.readInt();
		if (debug)
			System.out.println("class count:" + scriptCount); //脚本个数
		scriptOffsets = new int[scriptCount];
		for (int j = 0; j < scriptCount; j++)
			scriptOffsets[j] = dis.readInt(); //各脚本的代码起始偏移

		// Header size up to the offsets table, used only in debug output; with 3 scripts it is 1 +
		// 4 + 12 = 17.
		int headerSize = 5 + 4 * scriptCount;
		skipOffsets = new int[scriptCount];
		// Script 0's skip cursor starts at 0, and the value read for script l is stored at l + 1,
		// so the last value read has no script to go to.
		skipOffsets[0] = 0;
		for (int l = 0; l < scriptCount; l++) {
			if (l != scriptCount - 1) {
				skipOffsets[l + 1] = dis.readInt();
			} else {
				dis.readInt(); //最后一个值不使用
			}
			if (debug)
				System.out.println((new StringBuilder())
						.append("classSkipOff:[").append(l).append("]=")
						.append(skipOffsets[l]).toString());
		}

		int branchCount = dis.readInt();
		if (debug)
			System.out.println("count:" + branchCount); //跳转偏移个数
		branchOffsets = new int[branchCount];
		for (int k1 = 0; k1 < branchCount; k1++) {
			branchOffsets[k1] = dis.readInt();
			if (debug)
				System.out.println((new StringBuilder()).append("  ")
						.append(branchOffsets[k1]).toString());
		}

		int codeLength = dis.readInt();
		if (debug)
			System.out.println((new StringBuilder()).append("available:")
					.append(headerSize).append(" ").append(codeLength).append(" ")
					.append(dis.available()).toString());
		code = new byte[codeLength];
		dis.readFully(code, 0, codeLength); //脚本字节码

		is.close();
		is = null;
		dis = null;
	}

	/**
	 * Claims the first free slot; mode 1 runs the script at once on the calling thread, mode 0
	 * leaves it for run, and when every slot is taken only a message is printed.
	 */
	public synchronized void startScript(int idx, byte mode) { //添加并注册脚本到runner实例中 传入idx，使用的模式
		for (int i = 0; i < maxScripts; i++) {
			if (scriptState[i] == 0) {
				scriptIndex[i] = idx;
				pc[i] = scriptOffsets[idx];
				scriptState[i] = 1;
				skipIndex[i] = skipOffsets[idx];
				if (debug)
					System.out.println((new StringBuilder())
							.append("classSkipOff:[").append(idx).append("]=")
							.append(skipOffsets[idx]).toString());
				if (debug)
					System.out.println((new StringBuilder())
							.append("SkipPtr:[").append(i).append("]=")
							.append(skipIndex[i]).toString());
				if (debug)
					System.out.println("t:5");
				runningCount++; //运行中的脚本数
				// 300 marks the slot as having no caller, so ending it resumes no other slot.
				callerSlot[i] = 300;
				runMode[i] = 0;
				if (debug)
					System.out.println((new StringBuilder()).append(i)
							.append(" ").append(idx).append(" ")
							.append(runMode[i]).append(" addScript runing_count++")
							.toString()); //脚本运行状态输出
				if (mode == 1) {
					runMode[i] = mode;
					executeScript(i);
					if (debug)
						System.out.println((new StringBuilder()).append("run now ").append(i).toString());
					// A script that yielded is still counted as running.
					if (scriptState[i] == 1)
						runningCount--;
					// The slot is freed in every case; the count is only lowered when state is
					// still 1, because endScript and the call opcode already lowered it
					// themselves.
					scriptState[i] = 0;
				} else
				if (mode == 0)
					wakeUp(); //模式1立即执行，模式0交给线程执行
				return;
			}
		}

		System.out.println("\u53ef\u8fd0\u884c\u811a\u672c\u6570\u5df2\u6ee1");
	}

	/**
	 * Linear search of the names loaded by loadNames; returns -1 when the name is absent.
	 */
	public int indexOf(String s) {
		for (int i = 0; i < scriptNames.length; i++)
			if (s.equals(scriptNames[i]))
				return i;

		return -1;
	}

	public void addScriptAt(int idx) { //添加脚本
		if (debug)
			System.out.println((new StringBuilder()).append("addScript: ")
					.append(idx).toString());
		startScript(idx, (byte) 0);
	}

	private static boolean immediate = false;

	public void runImmediately(String s) {
		System.out.println((new StringBuilder())
				.append("addScriptImmediately:").append(s).toString());
		int i = indexOf(s);
		if (i != -1)
			runImmediatelyAt(i);
	}

	public void runImmediatelyAt(int idx) {
		immediate = true;
		if (debug)
			System.out.println((new StringBuilder()).append("addScriptImmediately: ").append(idx).toString());
		startScript(idx, (byte) 1);
	}

	public void addScriptByName(String s) {
		int i = indexOf(s);
		if (i != -1) {
			addScriptAt(i);
		} else {
			System.out.println((new StringBuilder()).append("error addScript(String astr) ").append(s).toString());
		}
	}

	// 按大端顺序读取当前命令参数中的第offset个int
	public int readArgInt(int offset) {
		int tmp = 0;
		try {
			offset *= 4;
			tmp = (cmdArgs[offset] & 255) << 24
					| (cmdArgs[offset + 1] & 255) << 16
					| (cmdArgs[offset + 2] & 255) << 8
					| (cmdArgs[offset + 3] & 255);
		} catch (Exception e) {
			System.out.println((new StringBuilder()).append(
					"error getValuePareAtIndex aid:").append(offset).append(
					" tmp:").append(tmp).toString());
			e.printStackTrace();
		}
		return tmp;
	}

	/**
	 * Reads the arguments of the command in currentCmd, which pollCommands and executeCommandNow
	 * set just before calling host.handleCommand, so the host should call this only during that
	 * call.
	 */
	public int readCmdArgInt(int offset) {
		int tmp = 0;
		try {
			offset *= 4;
			tmp = (cmdArgBuffers[currentCmd][offset] & 255) << 24
					| (cmdArgBuffers[currentCmd][offset + 1] & 255) << 16
					| (cmdArgBuffers[currentCmd][offset + 2] & 255) << 8
					| (cmdArgBuffers[currentCmd][offset + 3] & 255);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println((new StringBuilder()).append(
					"error getPareAtIndex aid:").append(offset).append(
					" tmp:").append(tmp).toString());
			e.printStackTrace();
		}
		return tmp;
	}

	/**
	 * Interprets opcodes from pc[idx] until the script ends, yields, waits on a command or calls
	 * another script; the slot's state and runningCount must be left consistent on each exit.
	 */
	private void executeScript(int idx) { //开始脚本的读取与取值处理（执行）
		byte tcmd = 0, tflag = 0, vidx = 0;
		int operand = 0, cmd = 0;
		try {
			while (true) {
				tcmd = readByte(idx); //读取操作码
				if (debug)
					System.out.println((new StringBuilder()).append("tcmd ").append(tcmd).toString());
				// Opcode -1 ends the script; a waiting caller (callerSlot not 300) becomes
				// runnable again and is counted before this slot is freed.
				if (tcmd == -1) {
					if (callerSlot[idx] != 300) {
						scriptState[callerSlot[idx]] = 1;
						runningCount++;
						if (debug)
							System.out.println("finish call runing_count++");
					}
					if (runMode[idx] == 1)
						immediate = false;
					endScript(idx);
					return;
				}

				if (tcmd == 5) { // 保留字
					tflag = readByte(idx);
					if (debug)
						System.out.println((new StringBuilder())
								.append("\u4fdd\u7559\u5b57").append(tflag).toString());
					// Flag 21 yields without changing state, so run executes the slot again from
					// the next instruction on its next pass.
					if (tflag == 21) {
						return;
					}
					// Flag 20 moves the slot's skip cursor past one branchOffsets entry, keeping
					// cancellation targets in step with the commands already passed.
					if (tflag == 20) {
						skipIndex[idx]++;
						continue;
					}
					if (tflag == 19) {
						operand = readIntOperand(idx);
						pc[idx] = operand;
						continue;
					}
					if (tflag == 11) {
						if (debug)
							System.out.println("\u8d4b\u503c");
						operand = readByte(idx);
						vidx = readByte(idx); // 取脚本语句中的赋值
						// Target 1 writes a global, target 2 writes one of this slot's 30 locals;
						// any other target still leaves the operand unread.
						if (operand == 1)
							intVars[vidx] = readOperand(idx);
						else if (operand == 2)
							scriptVars[vidx + idx * 30] = readOperand(idx); // 将读取到的参数添加在赋值语句所在的槽位中
						continue;
					}
					if (tflag == 18) {
						if (debug)
							System.out.println("\u53d6\u503c");
						operand = readByte(idx);
						vidx = readByte(idx);
						// This byte is overwritten by the command number that readArgs reads, so
						// the instruction carries two command bytes.
						cmd = readByte(idx);
						cmd = readArgs(idx);
						if (operand == 1)
							intVars[vidx] = host.queryValue(cmd);
						else if (operand == 2)
							scriptVars[vidx + idx * 30] = host.queryValue(cmd);
						continue;
					}
					if (tflag == 5) {
						if (debug)
							System.out.println("if");
						// A true condition reads and discards the jump target so execution falls
						// into the body; a false one jumps past it.
						if (evalCondition(idx)) {
							operand = readIntOperand(idx);
						} else {
							operand = readIntOperand(idx);
							pc[idx] = operand;
						}
						continue;
					}
					if (tflag == 6) {
						if (debug)
							System.out.println("else");
						operand = readIntOperand(idx);
						pc[idx] = operand;
						continue;
					}
					if (tflag == 7) {
						if (debug)
							System.out.println("while");
						if (evalCondition(idx)) {
							operand = readIntOperand(idx);
						} else {
							operand = readIntOperand(idx);
							pc[idx] = operand;
						}
						continue;
					}
					if (tflag == 8) {
						if (debug)
							System.out.println("continue");
						operand = readIntOperand(idx);
						pc[idx] = operand;
						continue;
					}
					if (tflag == 9) {
						if (debug)
							System.out.println("break");
						operand = readIntOperand(idx);
						pc[idx] = operand;
						continue;
					}
					if (tflag == 10) {
						if (debug)
							System.out.println("call runing_count--");
						// The call suspends this slot (state 2, not counted) until the callee's
						// end opcode sets it runnable again through callerSlot.
						operand = readByte(idx);
						scriptState[idx] = 2;
						runningCount--;
						queueScriptEx(operand, idx);
						return;
					}
				} else if (tcmd == 4) { // 扩展命令
					if (debug)
						System.out.println("\u6269\u5c55\u547d\u4ee4");
					operand = readArgs(idx);
					// Command numbers are read as signed bytes; adding 256 maps, for example, -56
					// to 200 so codes above 127 stay positive.
					if (operand < 0) {
						operand += 256;
					}
					if (debug) {
						System.out.println((new StringBuilder()).append("\u6269\u5c55\u547d\u4ee4 ").append(idx).append(" ").append(operand).append(" ").append(runMode[idx]).toString());
					}
					// Threaded scripts hand the command off and stop until finishCommand resumes
					// them, while immediate scripts run it inline and go on.
					if (runMode[idx] == 0) {
						sendCommand(idx, operand);
						return;
					}
					if (runMode[idx] == 1)
						executeCommandNow(idx, operand);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println((new StringBuilder()).append("error explainScript ").append(tcmd).append(" ").append(tflag).append(" ").append(operand).append(" ").append(vidx).append(" ").append(cmd).toString());
		}
	}

	/**
	 * Number of slots in state 1; static, so every runner instance shares one count.
	 */
	static int runningCount = 0;

	/**
	 * Runs each runnable slot once per pass and repeats while runningCount is not zero; when none
	 * are runnable it waits for notify in asynchronous mode or returns in synchronous mode. While
	 * it holds the monitor, other synchronized methods of this object wait until it calls wait().
	 */
	public synchronized void run() {
		try {
			while (running) {
				for (int i = 0; i < maxScripts; i++) {
					if (scriptState[i] == 0 || scriptState[i] == 2)
						continue;
					if (scriptState[i] == 1) {
						executeScript(i);
						continue;
					}
				}

				if (runningCount != 0)
					continue;
				if (debug) {
					System.out.println("\u7ebf\u7a0b\u6682\u505c");
				}
				if (!synchronous)
					try {
						wait();
						continue;
					} catch (InterruptedException e) {
						System.out.println("error \u7ebf\u7a0b\u6682\u505c");
						continue;
					}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error in script");
		}
		// Only a worker thread stopped by shutdown frees the resources here; synchronous mode
		// frees them in shutdown.
		if (!running && !synchronous) {
			releaseResources(); //释放runner脚本资源
		}
	}

	private int packInt(byte b1, byte b2, byte b3, byte b4) { //将4个byte按大端顺序拼成int
		return (b1 & 255) << 24 | (b2 & 255) << 16 | (b3 & 255) << 8
				| (b4 & 255);
	}

	/**
	 * Like startScript in mode 0, but records the caller so the callee's end resumes it; there is
	 * no wakeUp, and if no slot is free nothing is queued.
	 */
	private void queueScriptEx(int index, int caller) { //启动被调用脚本，结束后唤回调用者
		for (int i = 0; i < maxScripts; i++)
			if (scriptState[i] == 0) {
				scriptIndex[i] = index;
				pc[i] = scriptOffsets[index];
				scriptState[i] = 1;
				skipIndex[i] = skipOffsets[index];
				runMode[i] = 0;
				runningCount++;
				if (debug)
					System.out.println("addScriptEx runing_count++");
				callerSlot[i] = caller;
				return;
			}

	}

	private void endScript(int idx) { //结束脚本的执行
		scriptState[idx] = 0;
		runningCount--;
		if (debug)
			System.out.println("endScript runing_count--;");
	}

	/**
	 * Reads a kind byte: 1 reads a global, 2 a local of this slot and 6 a 4-byte immediate; any
	 * other kind yields 0 and reads nothing more.
	 */
	private int readOperand(int idx) {
		byte kind = readByte(idx);
		int v = 0;
		if (kind == 1) {
			byte vidx = readByte(idx);
			v = intVars[vidx];
		} else if (kind == 2) {
			byte vidx = readByte(idx);
			v = scriptVars[vidx + 30 * idx]; //取全局或者局部变量的值
		} else if (kind == 6) {
			v = readIntOperand(idx); //或者读取立即数
		}
		return v;
	}

	/**
	 * Both operands are read even for an unknown comparison code, which keeps pc aligned and
	 * returns false.
	 */
	private boolean evalCondition(int idx) { //比较条件求值
		byte tc = readByte(idx);
		int v1 = readOperand(idx);
		int v2 = readOperand(idx);
		switch (tc) {
		case 12:
			return v1 > v2;

		case 13:
			return v1 < v2;

		case 14:
			return v1 >= v2;

		case 15:
			return v1 <= v2;

		case 16:
			return v1 == v2;

		case 17:
			return v1 != v2;
		}
		return false;
	}

	/**
	 * Reads the command byte, a 4-byte argument length and that many bytes into cmdArgs, which
	 * holds at most 64.
	 */
	private int readArgs(int idx) { //读取命令号及其参数
		byte cmd = readByte(idx);
		argCount = readIntOperand(idx); //参数字节数
		for (int i = 0; i < argCount; i++)
			cmdArgs[i] = readByte(idx);
		return cmd;
	}

	/**
	 * Big-endian read at the slot's pc, advancing it by 4.
	 */
	private int readIntOperand(int idx1) { //字节码读取 读取4字节int
		int tmp = packInt(code[pc[idx1]], code[pc[idx1] + 1],
				code[pc[idx1] + 2], code[pc[idx1] + 3]);
		pc[idx1] += 4;
		return tmp;
	}

	private byte readByte(int idx) { //读取一个字节
		byte b = code[pc[idx]];
		pc[idx]++;
		return b;
	}

	/**
	 * Takes the first free command slot and suspends the script; if every slot is taken, nothing
	 * is queued and the script stays runnable.
	 */
	private void sendCommand(int slot, int cmd) { //把命令放入空闲命令槽，脚本挂起等待
		String cmd1 = "";
		int i = 0;
		do {
			if (i >= maxCommands)
				break;
			if (cmdState[i] == 0) { //找到空闲命令槽
				scriptState[slot] = 2;
				if (debug)
					System.out.println("SendCmd runing_count--");
				runningCount--;
				cmdOwner[i] = slot;
				cmdNumber[i] = cmd;
				cmdArgCount[i] = argCount;
				for (int j = 0; j < argCount; j++) {
					cmdArgBuffers[i][j] = cmdArgs[j];
					cmd1 = (new StringBuilder()).append(cmd1).append(
							cmdArgs[j]).toString();
				}

				cmdState[i] = 1;
				return;
			}
			i++;
		} while (true);
	}

	public void cancelCommandByName(String name) {
		// cancelCommand takes a slot, so each slot running the named script is cancelled.
		int idx = indexOf(name);
		for (int i = 0; i < maxScripts; i++)
			if (scriptState[i] != 0 && scriptIndex[i] == idx)
				cancelCommand(i);
	}

	/**
	 * Marks every pending command as cancelled, so each owner jumps to its skip target when the
	 * host finishes that command.
	 */
	public void cancelAll() {
		for (int i = 0; i < maxCommands; i++)
			if (cmdState[i] != 0) {
				System.out
						.println((new StringBuilder()).append(i).append("")
								.toString());
				cmdState[i] = 3;
			}

	}

	/**
	 * Only the first command found for the slot is marked cancelled.
	 */
	public void cancelCommand(int idx) { //取消命令区命令
		for (int i = 0; i < maxCommands; i++)
			if (cmdState[i] != 0 && cmdOwner[i] == idx) {
				cmdState[i] = 3;
				return;
			}
	}

	/**
	 * Frees the command slot and makes its owner runnable and counted again, then wakes the worker
	 * so it runs the owner.
	 */
	synchronized void finishCommand(int cmdSlot) { //结束命令
		int owner = cmdOwner[cmdSlot];
		cmdState[cmdSlot] = 0; 
		scriptState[owner] = 1;
		runningCount++;
		if (debug)
			System.out.println("finish cmd runing_count++");
		wakeUp(); //唤醒
	}

	int currentCmd; //当前处理的命令槽

	public void pollCommands() { //轮询并处理命令区中的命令
		// When synchronous is true no thread is started, and scripts run on the caller's thread until
		// runningCount drops to zero.
		if (synchronous && runningCount > 0) {
			run(); //同步模式下直接运行脚本
		}
		int i = 0;
		do { //进入命令区循环
			if (i >= maxCommands) //命令运行区遍历
				break;
			// A command stays pending until host.handleCommand returns true, so a command the host
			// is not done with is offered again on every poll.
			if (cmdState[i] != 0 && cmdState[i] != 2) {
				if (cmdState[i] == 1 || cmdState[i] == 3) {
					currentCmd = i;
					int cmd = cmdNumber[i];
					if (cmd < 0) {
						cmd += 256;
					}
					if (host.handleCommand(cmd)) {
						if (cmdState[i] == 3) { //已取消的命令跳到对应偏移
							if (debug) {
								System.out.println("skip");
								System.out.println((new StringBuilder()).append(
										"i:").append(i).toString());
								System.out.println((new StringBuilder()).append(
										"SkipPtr:").append(skipIndex[cmdOwner[i]])
										.toString());
								System.out.println((new StringBuilder())
										.append("SkipOff:").append(
												branchOffsets[skipIndex[cmdOwner[i]]])
										.toString());
							}
							// Example: an owner whose skip cursor is 4 jumps to branchOffsets[4],
							// and the next cancellation will use entry 5.
							pc[cmdOwner[i]] = branchOffsets[skipIndex[cmdOwner[i]]];
							skipIndex[cmdOwner[i]]++;
						}
						finishCommand(i);
					}
				}
			}
			i++;
		} while (true);
	}

	/**
	 * Runs a command inline for an immediate script: the script is marked suspended only while the
	 * host handles it, the host's return value is ignored, and runningCount is left unchanged.
	 */
	private void executeCommandNow(int slot, int cmd) { //对指令进行直接处理
		String s = "";
		int i = 0;
		do {
			if (i >= maxCommands)
				break;
			if (cmdState[i] == 0) { //找到空闲命令槽
				if (debug)
					System.out.println();
				scriptState[slot] = 2;
				cmdOwner[i] = slot;
				cmdNumber[i] = cmd;
				cmdArgCount[i] = argCount;
				for (int j = 0; j < argCount; j++) {
					cmdArgBuffers[i][j] = cmdArgs[j];
					s = (new StringBuilder()).append(s).append(
							cmdArgs[j]).toString();
				}

				cmdState[i] = 1;
				currentCmd = i;
				host.handleCommand(cmd);
				cmdState[i] = 0;
				scriptState[slot] = 1;
				return;
			}
			i++;
		} while (true);
	}

}
