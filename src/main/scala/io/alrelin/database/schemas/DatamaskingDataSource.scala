/*
 * Pairs the migrated shared DataSource with the data-masking database config through a ZLayer that
 * reads both services; it is the same DataSource the console wrapper takes.
 */
package io.alrelin.database.schemas

import io.alrelin.config.DatamaskingDBConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import zio.{URLayer, ZEnvironment, ZIO, ZLayer}

import javax.sql.DataSource

final case class DatamaskingDataSource(datasource: DataSource, datamaskingDBConfig: DatamaskingDBConfig) {
  /**
   * Environment holding only the shared DataSource, ready to provide to effects that need just a
   * DataSource.
   */
  val env = ZEnvironment(datasource)
}

object DatamaskingDataSource {
  val layer: URLayer[MigratedSharedDataSource with DatamaskingDBConfig, DatamaskingDataSource] =
    ZLayer.fromZIO {
      for {
        datamaskingDbConfig   <- ZIO.service[DatamaskingDBConfig]
        sharedDataSource  <- ZIO.service[MigratedSharedDataSource]
      } yield DatamaskingDataSource(sharedDataSource.datasource, datamaskingDbConfig)
    }
}
