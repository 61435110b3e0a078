/*
 * Registers one NettyServer bean definition per entry of the configured servers map. The map key
 * becomes the bean name, and the entry's Server settings become the sole constructor argument. The
 * container hands over the bean factory through setBeanFactory before the @PostConstruct initNetty
 * runs, so initNetty can cast it to DefaultListableBeanFactory and register the definitions.
 */
package com.brinedor.netty.register;

import com.brinedor.netty.properties.NettyProperties;
import com.brinedor.netty.server.NettyServer;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;

public class NettyDynamicBeanRegister implements BeanPostProcessor,BeanFactoryAware{
	
	/**
	 * Set by the container through setBeanFactory before initNetty runs; initNetty's cast requires
	 * a DefaultListableBeanFactory.
	 */
	private BeanFactory beanFactory;
	
	private final NettyProperties nettyProperties;
	
	public NettyDynamicBeanRegister(NettyProperties nettyProperties) {
		this.nettyProperties = nettyProperties;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	
	@PostConstruct
	public void initNetty(){
		for(Map.Entry<String, NettyProperties.Server> entry:nettyProperties.getServers().entrySet()){
			GenericBeanDefinition gbd = new GenericBeanDefinition();
			// Only a definition is registered here; the container creates each NettyServer from
			// it, and that server then binds through its own @PostConstruct start.
			gbd.setBeanClass(NettyServer.class);
			//将Server属性通过构造方法注入到容器
			gbd.getConstructorArgumentValues().addGenericArgumentValue(entry.getValue());
			((DefaultListableBeanFactory)this.beanFactory).registerBeanDefinition(entry.getKey(), gbd);
		}
	}

}
