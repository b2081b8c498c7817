/*
 * Wraps AudioRecorder with a target file and timing. Start fixes the file under CMTool.RECORD_DIR
 * and notes the start time. Stop acts only while the recorder reports REC_RECORDING: it stops it,
 * stores the rounded-up length and fires the callback, which can then read GetLastTimeInSec and
 * GetLastRecordFile. Cancel goes straight to the recorder and leaves the length stored by the
 * previous Stop.
 */
package cn.im.util;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

/**
 * 按住说话的录音：用 AudioRecorder 录 AMR 到 RECORD_DIR，Stop 后回调 RecorderCallBack，
 * Cancel 不回调。
 */
public class VoiceRecorder
{
	public interface RecorderCallBack
	{
		void method();
	}
	
	private AudioRecorder    m_recorder;
	private RecorderCallBack m_callBack;
	private File             m_fileRecord;
	/**
	 * Measured with elapsedRealtime, so changes to the wall clock during a recording do not change
	 * its length.
	 */
	private long             m_ulStartTime;
	private long             m_ulLastTimeInSec;
	
	public VoiceRecorder(Context ctx)
	{
		m_recorder = new AudioRecorder();
	}
	
	public void SetCallBack(RecorderCallBack callBack)
	{
		m_callBack = callBack;
	}
	
	/** 开始录音，文件为 RECORD_DIR/szFileName **/
	public void Start(String szFileName)
	{
		File fileDir = new File(CMTool.RECORD_DIR);
		if (!fileDir.exists())
		{
			fileDir.mkdirs();
		}
		m_fileRecord = new File(fileDir, szFileName);
		m_ulStartTime = SystemClock.elapsedRealtime();
		m_recorder.Start(m_fileRecord);
	}
	
	/** 结束录音并回调 **/
	public void Stop()
	{
		if (m_recorder.GetState() != AudioRecorder.REC_RECORDING)
		{
			return;
		}
		m_recorder.Stop();
		
		// 录音时长，不足一秒按一秒算
		long ulTime = SystemClock.elapsedRealtime() - m_ulStartTime;
		// Rounds up to whole seconds: 1000 ms gives 1, 1001 ms gives 2, and the max lifts 0 ms to
		// 1.
		m_ulLastTimeInSec = Math.max(1, (ulTime + 999) / 1000);
		
		if (m_callBack != null)
		{
			m_callBack.method();
		}
	}
	
	/** 取消录音，不回调 **/
	public void Cancel()
	{
		m_recorder.Cancel();
	}
	
	public long GetLastTimeInSec()
	{
		return m_ulLastTimeInSec;
	}
	
	/** 最后一次录音的文件，文件不存在时为 null **/
	public File GetLastRecordFile()
	{
		return (m_fileRecord != null && m_fileRecord.exists()) ? m_fileRecord : null;
	}
}
