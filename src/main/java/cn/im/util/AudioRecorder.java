/*
 * Records microphone audio into a given file as AMR narrowband at 8000 Hz through one
 * MediaRecorder. It also tracks whether recording is stopped, running or cancelled. Start builds
 * and starts a fresh recorder, Stop and Cancel both stop and release it, and GetAmplitude reads
 * the level only while recording is under way.
 */
package cn.im.util;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class AudioRecorder
{
	public static final short REC_STOP      = 0;
	public static final short REC_RECORDING = 1;
	public static final short REC_CANCEL    = 2;
	
	private final int SAMPLE_RATE_IN_HZ     = 8000;      // 采频率

	private short     m_status; 

	private MediaRecorder m_recorder;
	
	public AudioRecorder()
	{
		m_status = REC_STOP;
	}
	
	public short GetState()
	{
		return m_status;
	}
	
	/**
	 * Does nothing while already recording. Any failure during setup falls to Stop, which releases
	 * the half-built recorder and leaves the state at REC_STOP.
	 */
	public void Start(File fileRec)
	{
		if (m_status != REC_RECORDING)
		{
			try
			{
				// The setter calls follow the order MediaRecorder requires: source, then format,
				// then encoder, all before prepare and start.
				m_recorder = new MediaRecorder();
				m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				m_recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				m_recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
				m_recorder.setOutputFile(fileRec.getAbsolutePath());
				
				m_recorder.prepare();
				m_recorder.start();
				
				m_status = REC_RECORDING;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Stop();
			}
		}
	}
	
	public void Stop()
	{
		Log.i("RECORD", "RECORD   m_recorder.stop()");
		if (m_recorder != null)
		{
			try
			{
				m_recorder.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				m_recorder.release();
			}
			
			m_recorder = null;
		}
		m_status = REC_STOP;
	}

	/**
	 * Same teardown as Stop; only the final state differs, so callers can tell a discarded take
	 * from a finished one.
	 */
	public void Cancel()
	{
		Log.i("RECORD", "RECORD   m_recorder.cancel()");
		if (m_recorder != null)
		{
			try
			{
				m_recorder.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				m_recorder.release();
			}
			
			m_recorder = null;
		}
		m_status = REC_CANCEL;
	}
	
	/**
	 * Returns 0 unless recording; otherwise it returns the peak amplitude MediaRecorder has
	 * sampled since the previous call.
	 */
	public double GetAmplitude()
	{
		double dbAmplitude = 0.0;
		if (m_status == REC_RECORDING && m_recorder != null)
		{
			try
			{
				dbAmplitude = m_recorder.getMaxAmplitude();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return dbAmplitude;
	}
}
