/*
 * Gives every accepted connection one handler that writes each received message straight back and
 * flushes it.
 */
package com.brinedor.example;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Named in application.properties; writes back whatever each connection sends.
 */
public class EchoInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	protected void initChannel(SocketChannel ch) {
		ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
			@Override
			public void channelRead(ChannelHandlerContext ctx, Object msg) {
				// No release here: the write takes over the message's reference count.
				ctx.writeAndFlush(msg);
			}
		});
	}

}
