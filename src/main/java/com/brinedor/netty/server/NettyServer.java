/*
 * Starts one NIO-based Netty TCP server from a NettyProperties.Server. start builds the boss and
 * worker event-loop groups and applies each configured channel option. It then installs a fresh
 * channel initializer for accepted connections and binds the port synchronously. Both groups are
 * kept in fields so destory can shut them down, either after a failed bind or when the container
 * destroys the bean. start must have assigned both groups before destory is called, because
 * destory dereferences them without checks.
 */
package com.brinedor.netty.server;

import com.brinedor.netty.properties.NettyProperties;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer {
	
	private final static Logger log = LoggerFactory.getLogger(NettyServer.class);
	
	/**
	 * Supplied through the constructor. getChannelOption() and getChannelInitializer() are
	 * dereferenced with no null check, so both must be set.
	 */
	private final NettyProperties.Server server;
	
	/**
	 * Built on start; with no boss or worker section a group gets Netty's default thread count.
	 */
	private EventLoopGroup boss;
	
	/**
	 * Serves I/O for accepted connections and is built from the worker section with the same rules
	 * as boss.
	 */
	private EventLoopGroup worker;
	
	public NettyServer(NettyProperties.Server server) {
		this.server =server;
	}
	
	@PostConstruct
	public void start() throws Exception{
		ServerBootstrap bootstrap = new ServerBootstrap();
		// A configured thread factory is created fresh on each start by calling newInstance on the
		// configured value, and it is paired with the section's thread count.
		if(null!= server.getBoss()){
			if(null!=server.getBoss().getThreadFactory()){
				boss = new NioEventLoopGroup(server.getBoss().getThreads(),server.getBoss().getThreadFactory().newInstance());
			}else{
				boss = new NioEventLoopGroup(server.getBoss().getThreads());
			}			
		}else{
			boss = new NioEventLoopGroup();
		}
		if(null!=server.getWorker()){
			if(null!=server.getWorker().getThreadFactory()){
				worker = new NioEventLoopGroup(server.getWorker().getThreads(),server.getWorker().getThreadFactory().newInstance());
			}else{
				worker = new NioEventLoopGroup(server.getWorker().getThreads());
			}			
		}else{
			worker = new NioEventLoopGroup();
		}
		// An InetSocketAddress built from only a port uses the wildcard address, so the server
		// listens on every local interface.
		bootstrap.group(boss, worker).channel(NioServerSocketChannel.class).localAddress(new InetSocketAddress(server.getPort()));
		// A null value keeps Netty's default; option() sets
		// the listening channel, childOption() each accepted connection.
		if(null!=server.getChannelOption().getSoKeepalive()){
			bootstrap.childOption(ChannelOption.SO_KEEPALIVE,server.getChannelOption().getSoKeepalive());
		}
		if(null!=server.getChannelOption().getSoBacklog()){
			bootstrap.option(ChannelOption.SO_BACKLOG, server.getChannelOption().getSoBacklog());
		}
		if(null!=server.getChannelOption().getSoBroadcast()){
			bootstrap.option(ChannelOption.SO_BROADCAST, server.getChannelOption().getSoBroadcast());
		}
		if(null!=server.getChannelOption().getSoSndbuf()){
			bootstrap.childOption(ChannelOption.SO_SNDBUF, server.getChannelOption().getSoSndbuf());
		}
		if(null!=server.getChannelOption().getSoRcvbuf()){
			bootstrap.option(ChannelOption.SO_RCVBUF, server.getChannelOption().getSoRcvbuf());
		}
		if(null!=server.getChannelOption().getSoReuseaddr()){
			bootstrap.option(ChannelOption.SO_REUSEADDR, server.getChannelOption().getSoReuseaddr());
		}
		if(null!=server.getChannelOption().getSoLinger()){
			bootstrap.childOption(ChannelOption.SO_LINGER, server.getChannelOption().getSoLinger());
		}
		if(null!=server.getChannelOption().getSoBacklog()){
			bootstrap.option(ChannelOption.SO_BACKLOG, server.getChannelOption().getSoBacklog());
		}
		if(null!=server.getChannelOption().getSoTimeout()){
			bootstrap.option(ChannelOption.SO_TIMEOUT, server.getChannelOption().getSoTimeout());
		}
		if(null!=server.getChannelOption().getWriteSpinCount()){
			bootstrap.option(ChannelOption.WRITE_SPIN_COUNT, server.getChannelOption().getWriteSpinCount());
		}
		if(null!=server.getChannelOption().getAllowHalfClosure()){
			bootstrap.childOption(ChannelOption.ALLOW_HALF_CLOSURE, server.getChannelOption().getAllowHalfClosure());
		}
		if(null!=server.getChannelOption().getAutoRead()){
			bootstrap.option(ChannelOption.AUTO_READ, server.getChannelOption().getAutoRead());
		}
		if(null!=server.getChannelOption().getAutoClose()){
			bootstrap.option(ChannelOption.AUTO_CLOSE, server.getChannelOption().getAutoClose());
		}
		if(null!=server.getChannelOption().getTcpNodelay()){
			bootstrap.childOption(ChannelOption.TCP_NODELAY,server.getChannelOption().getTcpNodelay());
		}
		if(null!=server.getChannelOption().getConnectTimeoutMillis()){
			bootstrap.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, server.getChannelOption().getConnectTimeoutMillis());
		}
		if(null!=server.getChannelOption().getIpTos()){
			bootstrap.childOption(ChannelOption.IP_TOS, server.getChannelOption().getIpTos());
		}
		if(null!=server.getChannelOption().getSingleEventexecutorPerGroup()){
			bootstrap.childOption(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, server.getChannelOption().getSingleEventexecutorPerGroup());
		}
		
		// Each server gets its own initializer instance from newInstance. Netty runs it on every
		// accepted channel to build that channel's pipeline.
		bootstrap.childHandler(server.getChannelInitializer().newInstance());
		// Blocks until bound; a bind failure shuts the groups down and fails the bean's creation.
		ChannelFuture future;
		try{
			future = bootstrap.bind().sync();
		}catch(Exception e){
			destory();
			throw e;
		}
		// sync() already rethrows a failed bind into the catch above, so this branch only logs the
		// successful start.
		if(future.isSuccess()){
			log.info("netty server on port ["+server.getPort()+"] start successfully!");
		}
	}
	
	@PreDestroy
	public void destory() throws InterruptedException {
		// The boss group is shut down first so no new connections are accepted while the worker
		// stops. Each sync() blocks until its group has terminated.
		boss.shutdownGracefully().sync();
		worker.shutdownGracefully().sync();
	}

}
