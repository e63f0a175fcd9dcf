package com.zalrorel.message;

import java.util.function.Supplier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveListener {

	private final ServerSocket serverSocket;
	private static Logger logger = LoggerFactory.getLogger(ArchiveListener.class);
	private final Supplier<MessageConfig> configProvider;
	private final ExecutorService clientPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread defaultThread = Executors.defaultThreadFactory().newThread(r);
			defaultThread.setName("Remote Client Handler");
			return defaultThread;
		}
	});
	private final Thread listenerThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				Socket client = null;
				while (!serverSocket.isClosed()) {
					try {
						client = serverSocket.accept();
						MessageConfig config = configProvider.get();
						if(config.isAllowRemoteByUser()){
							clientPool.execute(new KeyedClientHandler(client,config.getRemoteUsers()));
						}else{
							// accept only clients whose address matches one of the allowed networks
							List<IpNetmask> mask = config.getAllowedIPs();
							InetAddress localAddr = client.getInetAddress();
							int index = 0;
							for(index=0;index<mask.size();index++){
								if(mask.get(index).matches(localAddr)){
									clientPool.execute(new SharedFileClientHandler(client, mask.get(index).getHosts()));
									break;
								}
							}
							if(index>=mask.size()){
								logger.warn("Rejecting connection from {}",localAddr.getHostAddress());
								client.close();
							}
						}
					} catch (Throwable t) {
						if (!serverSocket.isClosed()) {
							logger.error("Handling archive clients connections",t);
						}
					} 
				}
			} catch (Exception e) {
			} 
		}
	},"Remote client");


	public ArchiveListener(Supplier<MessageConfig> cfgProvider) throws IOException {
		this.serverSocket = new ServerSocket(cfgProvider.get().getPort());
		this.configProvider = cfgProvider;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}
	public void stop(){
		try{
			serverSocket.close();
		}catch(IOException ex){
			logger.error("while closing archive listener",ex);
		}
		while(listenerThread.isAlive()){
			try {
				listenerThread.join(100);
			} catch (InterruptedException ex) {
				logger.error("interrupted join", ex);
			}
		}
		logger.debug("Remote Archive Listener thread finished");
		clientPool.shutdown();
		while(!clientPool.isTerminated()){
			try {
			clientPool.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				logger.error("while waiting for archive handlers to close",ex);
			}
		}
		logger.debug("Remote Archive Client Handlers threads finished");
	}
	
	public void start() {
		listenerThread.start();
	}
}
