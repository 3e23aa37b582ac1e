/*
 * Holds the figures from one speed-test run, filled in step by step by the test controller as each
 * phase reports. The constructor stamps the creation time and reads the data network's type and
 * name. Download and upload values are kept separately, and duration builds up across calls to
 * increaseDuration. The flag accessors return 0 or 1 as ints as well as booleans.
 */
package cz.o2.mujsignal.utils.speedtest;

import android.content.Context;
import android.location.Location;

import cz.o2.mujsignal.utils.device.NetworkInfoProvider;
import cz.o2.mujsignal.utils.task.SpeedTestTask;

import java.util.ArrayList;

public class SpeedTestResult
{
	protected Context context;

	protected float mAverageSpeedUl = 0;
	protected float mAverageSpeedDl = 0;
	protected long mBytesTransferredDl = 0;
	protected long mBytesTransferredUl = 0;
	protected long mDuration = 0;
	protected long mTimestamp;	
	protected double mLatency = 0;
	
	protected ArrayList<SpeedTestTask.SpeedTestSample> mSamplesDl = new ArrayList<SpeedTestTask.SpeedTestSample>();
	protected ArrayList<SpeedTestTask.SpeedTestSample> mSamplesUl = new ArrayList<SpeedTestTask.SpeedTestSample>();

	protected Location mLocation;
	protected String mNetworkType = "";
	protected String mNetworkName = "";
	protected boolean mAutonomous = false;
	protected boolean mIncomplete = false;
	
	public SpeedTestResult(Context context)
	{
		this.context = context;
		// The timestamp marks when the result object was created, which is when a run starts, not
		// when it ends.
		mTimestamp = System.currentTimeMillis();
		mNetworkType = NetworkInfoProvider.getDataNetworkType(context);
		mNetworkName = NetworkInfoProvider.getDataNetworkName(context);
	}
	
	public void setAverageSpeedDl(float speed)
	{
		mAverageSpeedDl = speed;
	}
	
	public void setAverageSpeedUl(float speed)
	{
		mAverageSpeedUl = speed;
	}
	
	public void setBytesTransferredUl(long bytes)
	{
		mBytesTransferredUl = bytes;
	}
	
	public void setBytesTransferredDl(long bytes)
	{
		mBytesTransferredDl = bytes;
	}
	
	public void setDuration(long duration)
	{
		mDuration = duration;
	}
	
	/**
	 * Unlike setDuration, this adds to the stored value, so each finished or cancelled stream
	 * contributes its own elapsed time.
	 */
	public void increaseDuration(long duration)
	{
		mDuration += duration;
	}
	
	/**
	 * A null latency leaves the previous value in place, which is 0 unless it was set earlier.
	 */
	public void setLatency(Double latency)
	{
		if (latency != null)
		{
			mLatency = latency;
		}
	}
	
	/**
	 * Keeps a reference to the caller's list, not a copy, so later changes to that list show up in
	 * this result.
	 */
	public void setSamplesDl(ArrayList<SpeedTestTask.SpeedTestSample> samples)
	{
		mSamplesDl = samples;
	}
	
	public void setSamplesUl(ArrayList<SpeedTestTask.SpeedTestSample> samples)
	{
		mSamplesUl = samples;
	}
	
	public void setLocation(Location location)
	{
		mLocation = location;
	}
	
	public void setIncomplete(boolean incomplete) 
	{
		mIncomplete = incomplete;
	}
	
	public void setAutonomous(boolean autonomous)
	{
		mAutonomous = autonomous;
	}
	
	public float getAverageSpeedDl()
	{
		return mAverageSpeedDl;
	}
	
	public float getAverageSpeedUl()
	{
		return mAverageSpeedUl;
	}
	
	/**
	 * The total of both directions, for example 3,000,000 download plus 1,000,000 upload gives
	 * 4,000,000. The controller uses a value above zero to decide whether a cancelled run is worth
	 * saving.
	 */
	public long getBytesTransferred()
	{
		return mBytesTransferredDl + mBytesTransferredUl;
	}
	
	public long getDuration() 
	{
		return mDuration;
	}
	
	public double getLatency()
	{
		return mLatency;
	}
	
	public ArrayList<SpeedTestTask.SpeedTestSample> getSamplesDl() 
	{
		return mSamplesDl;
	}
	
	public ArrayList<SpeedTestTask.SpeedTestSample> getSamplesUl() 
	{
		return mSamplesUl;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public Location getLocation()
	{
		return mLocation;
	}
	
	public String getNetworkType()
	{
		return mNetworkType;
	}
	
	public String getNetworkName()
	{
		return mNetworkName;
	}
	
	public boolean getIncomplete() 
	{
		return mIncomplete;
	}
	
	/**
	 * Integer form of the incomplete flag: 1 when set, 0 otherwise.
	 */
	public int getIncompleteInt() 
	{
		return mIncomplete == false ? 0 : 1;
	}
	
	/**
	 * Unlike getIncomplete, this only has an int form, returning 1 for a run not started by the
	 * user and 0 otherwise.
	 */
	public int getAutonomous()
	{
		return mAutonomous == false ? 0 : 1;
	}
	
	public boolean hasLocation()
	{
		return (mLocation != null);
	}
}
