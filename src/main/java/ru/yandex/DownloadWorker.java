/*
 * Runs queued download jobs on one background thread. Callers add jobs with enqueue or resume,
 * which start the thread or wake it. The run loop then takes the first due job, builds its URL
 * with extra query parameters, sends the HTTP request and stores the response code and body on the
 * job. The shared jobs list is both the queue and the lock and wait monitor for the ready, paused
 * and currentJob state. Until the server time is known, only jobs with id Integer.MIN_VALUE are
 * handed out.
 */
package ru.yandex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Воркер загрузки данных
 *
 */
public final class DownloadWorker implements Runnable {
	
    /**
     * Kept in run order, with priority-1 jobs added at the head; every read or change of it is
     * done while holding its monitor.
     */
    public final ArrayList jobs;

    /**
     * Becomes true when the server time is available or a job with id Integer.MIN_VALUE has ended;
     * while false, nextJob returns only jobs with that id.
     */
    public volatile boolean ready;

    public boolean paused;

    public Thread thread;
    public DownloadJob currentJob;
    public Downloader downloader;

    public DownloadWorker(Downloader downloader) {
    	this.downloader = downloader;
        this.jobs = new ArrayList();
        // A worker built after the server time is already known starts out ready.
        this.ready = Downloader.getServerTime() != null;
    }
    
    /**
     * Следующее задание для загрузки.
     * Если готов serverTime - вернет следующее первое доступное по расписанию.
     */
    private DownloadJob nextJob() {
    	DownloadJob result = null;
    	synchronized (jobs) {
			final long time = System.currentTimeMillis();
        	
        	if (!jobs.isEmpty()) {
        		// Returns the first job in list order whose next run time has passed; enqueue sets
        		// that time to 0, so new jobs are due at once, while retried jobs wait out their
        		// retry delay.
        		if (ready || Downloader.getServerTime() != null) {
        			int s = jobs.size();
        			for (int i = 0; i < s; i++) {
     					DownloadJob curr = (DownloadJob)jobs.get(i);
     					if (curr.getNextRunTime() < time) {
     						result = curr;
     						break;
     					}
     				}
        		} else
        		// пока нет времени сервера, отдаем только задания с id Integer.MIN_VALUE
        		for (DownloadJob curr : (ArrayList<DownloadJob>)jobs) {
        			// For example, a due job with id 5 is skipped here, and the worker then polls
        			// every 500 ms until ready is set.
        			if (curr.getJobId() == Integer.MIN_VALUE && curr.getNextRunTime() < time) {
        				result = curr;
        				break;
        			}
        		}
        	}
		}
        return result;
    }
   
    /**
     * Есть ли следующее задание для загрузки
     */
    private boolean hasNextJob() {
    	synchronized (jobs) {
			// nextJob takes the same monitor again, which Java allows because monitors are
			// reentrant.
			return nextJob() != null;
		}
    }
    
    /**
     * Стартовать или нотифицировать поток
     */
    private void startOrNotify() {
        synchronized (jobs) {
            // A new thread is started only when none is alive; otherwise a run loop blocked in
            // wait is woken to look at the queue again.
            if (thread == null || !thread.isAlive()) {
            	thread = new Thread(this);
                thread.setName("ymm-downloader-data");
                thread.start();
            } else {
            	jobs.notifyAll();
            }
        }
    }
    
    /**
     * Возобновить (запустить) загрузку данных
     */
    public void resume() {
    	paused = false;
    	startOrNotify();
    }
    
    /**
     * Добавить задание в очередь
     */
    public void enqueue(DownloadJob job) {
    	if (paused) {
    		if (!job.isAllowedWhilePaused()) {
    			return;
    		}
    	}
    	
    	synchronized (jobs) {
    		// Queuing a job with id Integer.MIN_VALUE holds back all other jobs until that job
    		// ends.
    		if (job.getJobId() == Integer.MIN_VALUE) {
    			ready = false;
            }
    		
    		// An equal job already in the queue is dropped before the new one is added, unless
    		// duplicates are allowed or it is the job being downloaded right now.
    		if (jobs.contains(job) && !job.allowsDuplicates() &&
    				!job.equals(currentJob))
    			jobs.remove(job);
    		
    		job.setNextRunTime(0L);
    	
    		// Priority 1 puts the job at the front, so nextJob checks it first.
    		if (job.getPriority() == 1) {
    			jobs.add(0, job);
    		} else {
    			jobs.add(job);
    		}
    		startOrNotify();
    	}
    }
    
    /**
     * Приостановить загрузку. При этом текущее выполняемое
     * задание не прервется. Новые задания не будут добавляться в очередь
     * на загрузку.
     */
    public void pause() {
    	paused = true;
    	synchronized(jobs) {
    		// Wakes the worker so it notices paused and leaves its loop; a download already in
    		// progress still runs to the end.
    		jobs.clear();
    		jobs.notifyAll();
    	}
    }
    
    /**
     * Пометить время с сервера получено.
     */
    public void markReady() {
    	synchronized(jobs) {
    		ready = true;
    		jobs.notifyAll();
    	}
    }
    
    /**
     * Also wakes the worker thread before returning it.
     */
    public Thread getThread() {
    	synchronized(jobs) {
    		jobs.notifyAll();
    	}
    	return thread;
    }
    
	@Override
	public void run() {
		try {
			// качаем пока есть что
			next:
			while (!paused) {
				while (true) {
					DownloadJob job;
					if (hasNextJob()) {
						job = nextJob();
						currentJob = job;
					} else {
						synchronized(jobs) {
							// Waits 60 s on an empty queue, or 500 ms when jobs exist but none is
							// due or allowed yet. A non-empty queue then restarts the outer loop,
							// which ends if paused is set; otherwise the thread clears itself and
							// returns.
							if (!hasNextJob() && !paused) {
			    				try {
			    					jobs.wait(jobs.isEmpty()?60000:500);
			    				} catch (Exception e) { }
			    			}
			    			if (!jobs.isEmpty()) {
			    				continue next;
			    			}
			    			thread = null;
			            }
						return;
					}
					if (job != null) {
				     	HttpURLConnection con = null;
				     	InputStream in = null;
				     	OutputStream out = null;
				     	
				     	try {
				     		// Each job gets at most four requests.
				     		if (job.getAttempts() < 4) {
				     			job.incrementAttempts();
				     			
				     			StringBuilder sb = new StringBuilder(job.getUrl());
				     			if (downloader != null) {
				    				int qIdx = sb.indexOf("?");
				    				if (qIdx > 0 && !sb.toString().endsWith("?")) {
				    					sb.append("&");
				    				} else if (sb.indexOf("?")==-1) {
				    					sb.append("?");
				    				}
				    				
				    				sb.append("lang=");
				    				sb.append(LocaleInfo.getLocaleTag());
				    				
				    				if (ApiHosts.isMobileApiHost() && downloader.getApiKey()!=null) {
				    				// если мы хостимся с мобильного апи,
				    				// будем использовать api_key
				    					sb.append("&api_key=");
				    					sb.append(downloader.getApiKey());
				    				}
				    				
				    				if (Downloader.getUUID() != null) {
				    					sb.append("&uuid=");
				    					sb.append(Downloader.getUUID());
				    				}
				    			}
				    			
				     			String logLine = "job id="+job.getJobId()+" url="+sb;
				     			URL u = new URL(sb.toString());

				     			con = (HttpURLConnection)u.openConnection();
				     			con.setConnectTimeout(30000);
				     			con.setReadTimeout(30000);
				     			
				     			// postdata
				     			if (job.getMethod() == 1) {
					     			// A body is sent only for method 1 with non-empty post data,
					     			// using a buffer the same size as the data.
					     			if (job.getPostData()!=null && job.getPostData().length>0) {
					     				con.setDoOutput(true);
					     				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
						     			out = new BufferedOutputStream(con.getOutputStream(), job.getPostData().length);
						     			out.write(job.getPostData());
						     			out.flush();
					     			}
				     			}
				     			int responseCode = con.getResponseCode();
				     			job.setResponseCode(responseCode);
				     			
				     			// For status 500 the response body is not read.
				     			if (responseCode == 500) {
					     			in = null;
					     		} else {
					     			in = new BufferedInputStream(con.getInputStream(), 8000);
					     			job.setResponseData(Utils.readStream(in));
					     		}
				     		}
				     	} catch (SocketTimeoutException ste) {
				     		job.getJobId();
				     	} catch (ConnectException ce) {
				     		job.getJobId();
				     	} catch (IOException e) {
				     		job.getJobId();
				     	} finally {
				     		if (out != null)
				     			try {
				     				out.close();
				     			} catch (IOException ioe) { }
				     		
				     		if (in != null)
				     			try {
				     				in.close();
				     			} catch (IOException ioe) { }
				     		
				     		if (con != null)
				     			con.disconnect();
				     		// This runs after every attempt, even one that threw. An unfinished
				     		// job with fewer than four attempts stays queued and is due again
				     		// after its retry delay; any other job is removed.
				     		if (job.getAttempts() < 4 && !job.isFinished()) { // ретрай
				     			job.setNextRunTime(System.currentTimeMillis() + job.getRetryDelay());
				     			synchronized(jobs) {
				     				currentJob = null;
				     			}
				     			try {
				     				Thread.sleep(10);
				     			} catch (Exception ee) { }
				     		} else {
				     			if (job.getJobId() == Integer.MIN_VALUE) {
				     				// A job with id Integer.MIN_VALUE sets ready when it ends,
				     				// whether or not it succeeded, so the other jobs are released.
				     				ready = true;
				     			}
				     			synchronized(jobs) {
				     				jobs.remove(job);
				     				currentJob = null;
				     			}
				     		}
				     	}
				     	try {
				     		Thread.sleep(10);
				     	} catch (Exception ee) { }
					}
				}
			}
		} catch (Exception e) {
		} catch (Error e) {
		} finally {
			synchronized(jobs) {
				// The field is cleared only if it still points to this thread, so a newer thread
				// started by startOrNotify is not lost.
				if (thread == Thread.currentThread()) {
					thread = null;
				}
			}
		}
	}
	
	
}
