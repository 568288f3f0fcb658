/*
 * Pairs the migrated shared DataSource with the console database config, and supplies a ZLayer
 * that builds this pair from those two services.
 */
package io.alrelin.database.schemas

import io.alrelin.config.ConsoleDBConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import zio.{URLayer, ZEnvironment, ZIO, ZLayer}

import javax.sql.DataSource

final case class ConsoleDataSource(datasource: DataSource, consoleDBConfig: ConsoleDBConfig) {
  /**
   * Environment holding only the DataSource, for effects that need nothing else from this wrapper.
   */
  val env = ZEnvironment(datasource)
}

object ConsoleDataSource {
  val layer: URLayer[MigratedSharedDataSource with ConsoleDBConfig, ConsoleDataSource] =
    ZLayer.fromZIO {
      for {
        consoleDbConfig   <- ZIO.service[ConsoleDBConfig]
        sharedDataSource  <- ZIO.service[MigratedSharedDataSource]
      } yield ConsoleDataSource(sharedDataSource.datasource, consoleDbConfig)
    }
}
