package com.brinedor.netty.config;

import com.brinedor.netty.properties.NettyProperties;
import com.brinedor.netty.register.NettyDynamicBeanRegister;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The starter's entry point, listed in META-INF/spring.factories: binds NettyProperties and hands
 * them to the register that declares one NettyServer bean per configured server.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(NettyProperties.class)
public class NettyAutoConfiguration {

	/**
	 * Static, as the register is a BeanPostProcessor and is created before other beans.
	 */
	@Bean
	public static NettyDynamicBeanRegister nettyDynamicBeanRegister(NettyProperties nettyProperties) {
		return new NettyDynamicBeanRegister(nettyProperties);
	}

}
