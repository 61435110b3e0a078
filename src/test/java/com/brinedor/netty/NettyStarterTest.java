/*
 * Boots Spring applications whose brinedor.netty.servers properties declare Netty servers, then
 * talks to them over real loopback sockets. freePort picks the ports, run starts a context with
 * the given properties, and ask sends one line and reads the reply that ThreadNameInitializer
 * writes. The tests check the bean names, thread naming and IP_TOS per server, that ports are
 * freed on close, the empty case, and a failing bind.
 */
package com.brinedor.netty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.brinedor.netty.server.NettyServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts real applications with the starter found through spring.factories, on loopback ports
 * picked free at run time.
 */
public class NettyStarterTest {

	/**
	 * Empty class whose annotation lets the starter's auto-configuration run; it is the only
	 * source run hands to the builder.
	 */
	@EnableAutoConfiguration
	static class App {
	}

	/**
	 * Answers every read with the name of the thread that handles it and the connection's IP_TOS.
	 */
	public static class ThreadNameInitializer extends ChannelInitializer<SocketChannel> {
		@Override
		protected void initChannel(SocketChannel ch) {
			ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
				@Override
				public void channelRead(ChannelHandlerContext ctx, Object msg) {
					// The request is released at once, because only the reply matters and the
					// incoming bytes are never read.
					ReferenceCountUtil.release(msg);
					// Reads IP_TOS back from the accepted channel, so the reply shows whether the
					// configured value reached it, such as 16 for custom.
					String tos = " " + ctx.channel().config().getOption(ChannelOption.IP_TOS);
					// The trailing newline ends the line that readLine in ask waits for.
					ctx.writeAndFlush(Unpooled.copiedBuffer(Thread.currentThread().getName() + tos + "\n", UTF_8));
				}
			});
		}
	}

	private static ConfigurableApplicationContext run(String... properties) {
		return new SpringApplicationBuilder(App.class).properties(properties).run();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port; the socket closes before returning, so the port is
		// only probably still free when a server binds it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static String ask(int port) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// A five-second read timeout makes a silent server fail the test with an exception
			// instead of hanging it.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("hello\n".getBytes(UTF_8));
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine();
		}
	}

	@Test
	public void eachConfiguredServerAnswersThroughItsInitializerAndStopsWithTheApplication() throws IOException {
		int factoryPort = freePort(), defaultPort = freePort();
		String prefix = "brinedor.netty.servers.";
		// custom sets every section; plain sets only port and initializer, to show Netty's
		// defaults.
		ConfigurableApplicationContext context = run(
				prefix + "custom.port=" + factoryPort,
				prefix + "custom.channel-initializer=" + ThreadNameInitializer.class.getName(),
				prefix + "custom.worker.threads=1",
				prefix + "custom.worker.thread-factory=org.springframework.scheduling.concurrent.CustomizableThreadFactory",
				prefix + "custom.channel-option.ip-tos=16",
				prefix + "custom.boss.thread-factory=org.springframework.scheduling.concurrent.CustomizableThreadFactory",
				prefix + "plain.port=" + defaultPort,
				prefix + "plain.channel-initializer=" + ThreadNameInitializer.class.getName());
		// The boss section without threads takes Netty's default count.
		assertThat(context.getBeansOfType(NettyServer.class)).containsOnlyKeys("custom", "plain");
		// One worker thread made by the configured factory serves every connection, with the IP_TOS set.
		assertThat(ask(factoryPort)).isEqualTo("CustomizableThreadFactory-1 16");
		// A second connection gets the same thread name, so one worker thread handles both.
		assertThat(ask(factoryPort)).isEqualTo("CustomizableThreadFactory-1 16");
		// An entry with only port and channel-initializer runs on Netty's defaults.
		assertThat(ask(defaultPort)).startsWith("nioEventLoopGroup-");
		context.close();
		// Binding both ports again succeeds only if close released every server's socket;
		// otherwise this throws.
		new ServerSocket(factoryPort, 1, InetAddress.getLoopbackAddress()).close();
		new ServerSocket(defaultPort, 1, InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void anApplicationWithNoServersStarts() {
		try (ConfigurableApplicationContext context = run()) {
			assertThat(context.getBeansOfType(NettyServer.class)).isEmpty();
		}
	}

	@Test
	public void aTakenPortFailsTheStart() throws IOException {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The failed bind surfaces from run itself, and its message appears somewhere in the
			// cause chain.
			assertThatThrownBy(() -> run(
					"brinedor.netty.servers.taken.port=" + taken.getLocalPort(),
					"brinedor.netty.servers.taken.channel-initializer=" + ThreadNameInitializer.class.getName()))
					.hasStackTraceContaining("Address already in use");
		}
	}

}
